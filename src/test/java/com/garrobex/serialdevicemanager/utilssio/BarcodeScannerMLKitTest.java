/*
 * Checks that BarcodeScannerMLKit, when Google Play Services cannot provide the code scanner, logs
 * one error under the "SDM" tag and reports no barcode. ML Kit needs its component discovery
 * service with registrar metadata, which an app build would take from ML Kit's manifests, so the
 * test registers that service on the package manager by hand and initialises MlKitContext before
 * scanning.
 */
package com.garrobex.serialdevicemanager.utilssio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerMLKitTest {

    @Test
    public void withoutPlayServicesTheFailureIsLoggedAndNoBarcodeReported() throws Exception {
        // What ML Kit's own manifests add in an app build (Robolectric reads only this project's):
        // its component registrars, then its init provider's call
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo si = new ServiceInfo();
        si.packageName = app.getPackageName();
        si.name = "com.google.mlkit.common.internal.MlKitComponentDiscoveryService";
        si.metaData = new Bundle();
        for (String r : new String[]{"common.internal.CommonComponentRegistrar", "vision.common.internal.VisionCommonRegistrar"})
            si.metaData.putString("com.google.firebase.components:com.google.mlkit." + r, "com.google.firebase.components.ComponentRegistrar");
        shadowOf(app.getPackageManager()).addOrUpdateService(si);
        // Initialisation has to follow the service registration, because it discovers the
        // registrars from that service's meta-data.
        MlKitContext.initializeIfNeeded(app);

        List<String> barcodes = new ArrayList<>();
        new BarcodeScannerMLKit().getBarcodeScan(app, barcodes::add);
        // The scan's failure is delivered through the main looper, so it is idled before the log
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SDM");
        assertEquals(1, logs.size());
        assertEquals("Scanned(ML Kit Barcode scanner). Error: Code scanner module is not supported on current"
                + " Google Play Services version, please upgrade.", logs.get(0).msg);
        assertTrue(barcodes.isEmpty());
    }
}
