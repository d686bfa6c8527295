/*
 * Runs CheckPermissionsBluetooth on a real AppCompatActivity and walks through its chain of
 * requests, snackbars and the settings screen when the Bluetooth permissions are refused. answer
 * checks which permissions the last request asked for and hands the result back to the checker;
 * snackbar reads the shown snackbar's text and can press its action, which leads to the next
 * request. The granted counter counts how often the checker's callback ran, and it stays at zero
 * until both permissions are actually held.
 */
package com.garrobex.serialdevicemanager.utilssio;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionsBluetoothTest {
    private AppCompatActivity activity;
    private CheckPermissionsBluetooth checker;
    private int granted;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() creates the activity, so the activity and the Material
        // snackbars on it are built with the app's theme.
        c.get().setTheme(R.style.Theme_Sdm);
        activity = c.setup().get();
        // A bare View serves as the content and is the view the checker is given for showing its
        // snackbars.
        View list = new View(activity);
        activity.setContentView(list);
        checker = new CheckPermissionsBluetooth(activity, list, () -> granted++);
    }

    // the last request must ask for these; its answer (refused) goes back as DeviceListActivity passes it
    private void answer(String... expected) {
        PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(expected, r.requestedPermissions);
        // The permissions are still not granted in the shadow app, and the snackbars that follow
        // show the checker treating the request as refused.
        checker.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[expected.length]);
        // The checker posts its snackbar, so one second of main-looper time is run before the next
        // step looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String snackbar(boolean click) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // The action button is reached through the text view's parent, which also holds the
        // snackbar's action.
        if (click) ((View) text.getParent()).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return text.getText().toString();
    }

    @Test
    public void refusedWithRationaleThenSettingsThenGranted() {
        assertFalse(hasBluetoothPermissions(activity) || hasBluetoothScanPermissions(activity) || hasBluetoothConnectPermissions(activity));
        // With the rationale flags on, each refusal leads to a rationale snackbar instead of an
        // immediate new request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(BLUETOOTH_SCAN, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(BLUETOOTH_CONNECT, true);

        // Returns false because permissions are missing, and asks for both in one request.
        assertFalse(checker.checkListOfPermissions());
        answer(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        assertEquals(messageBluetoothScanPermission, snackbar(true));     // its OK asks SCAN alone
        answer(BLUETOOTH_SCAN);
        assertEquals(messageBluetoothConnectPermission, snackbar(true));
        answer(BLUETOOTH_CONNECT);
        // both rationales refused: the settings snackbar lists what is missing
        assertEquals("We need such permissions:\n1) " + messageBluetoothScanPermission
                + "\n2) " + messageBluetoothConnectPermission, snackbar(true));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // The settings screen is opened for this app's package and with the checker's own request
        // code, so the later result can reach onRequestPermissionsResult.
        assertEquals(PERMISSION_REQUEST_CODE, settings.requestCode);
        assertEquals("Please open Permissions\nand grant permissions", ShadowToast.getTextOfLatestToast());
        assertEquals(0, granted);

        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        // Once both permissions are held, a result with PERMISSION_REQUEST_CODE and empty arrays
        // is enough to run the callback exactly once.
        checker.onRequestPermissionsResult(PERMISSION_REQUEST_CODE, new String[0], new int[0]);
        assertEquals(1, granted);
        assertTrue(checker.checkListOfPermissions());
        assertTrue(hasBluetoothPermissions(activity) && hasBluetoothConnectPermissions(activity));
        // Location permissions are never requested here, so they stay missing.
        assertFalse(hasLocationPermissions(activity));
    }

    @Test
    public void noRationaleAsksOneByOneThenSettingsForTheRest() {
        // No rationale flags are set, so after a refusal the checker asks again directly rather
        // than showing a rationale snackbar.
        checker.checkListOfPermissions();
        answer(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        // SCAN is asked again at once and granted this time; CONNECT is then asked and refused
        PermissionsRequest scan = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{BLUETOOTH_SCAN}, scan.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_SCAN);
        checker.onRequestPermissionsResult(scan.requestCode, scan.requestedPermissions, new int[1]);
        answer(BLUETOOTH_CONNECT);
        // With no rationale left, the settings snackbar lists only the permission still missing,
        // here CONNECT as item 1.
        assertEquals("We need such permissions:\n1) " + messageBluetoothConnectPermission, snackbar(false));
        assertTrue(hasBluetoothPermissions(activity) && !hasBluetoothConnectPermissions(activity));
        assertEquals(0, granted);
    }
}
