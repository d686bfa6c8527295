/*
 * Drives BLEHandlerSingleton against a TruConnectDeviceStub under Robolectric, running the main
 * looper by hand so each assertion sees exactly the reports queued so far. Each test first idles
 * once to clear the connected and registered reports of init. The singleton outlives each test, so
 * tearDown deinitialises it and unregisters the recorder; this keeps one test's recorder from
 * receiving the next test's reports.
 */
package com.garrobex.blelib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import com.garrobex.serialdevicemanager.ble.stub.TruConnectDeviceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LIBHandlerTest {
    static final String ADDR = "00:11:22:33:44:55";
    final BLEHandlerSingleton lib = BLEHandlerSingleton.getInstance();
    final BleRecorder rec = new BleRecorder();
    TruConnectDeviceStub stub;

    @Before
    public void setUp() {
        // The stub is built on the adapter that phone() prepares, before init runs.
        stub = new TruConnectDeviceStub(BleRecorder.phone(), ADDR, "SDM-Tru 7");
        lib.SetCallbacks(rec);
        lib.SetCallbacksScanner(rec);
        assertEquals(0, lib.init(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        lib.deinit();
        lib.UnregisterCallbacks(rec);
        lib.UnregisterCallbacksScanner(rec);
    }

    @Test
    public void scanFindsTheDeviceAndEndsAfterItsPeriod() {
        assertEquals(List.of(), rec.events);    // init reports later, not inside init
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("serviceConnected", "registered"), rec.events);
        rec.events.clear();
        assertEquals(0, lib.startScan());
        String found = "found:" + ADDR + ":[" + TruConnectDeviceStub.SERVICE + "]";
        // Nine seconds is enough for the stub's advert but not for the end of the scan. The extra
        // second below brings scanFinished, which puts the scan period above 9 seconds and at most
        // 10.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(List.of(found), rec.events);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(found, "scanFinished"), rec.events);
    }

    @Test
    public void connectThenDisconnect() {
        shadowOf(getMainLooper()).idle();
        rec.events.clear();
        assertEquals(0, lib.connect(ADDR, true));
        shadowOf(getMainLooper()).idle();
        // RX, TX, mode, battery level, device name
        assertEquals(List.of("state:2", "state:3", "chars:5"), rec.events);
        rec.events.clear();
        assertEquals(0, lib.disconnect(ADDR, false));
        shadowOf(getMainLooper()).idle();
        // Disconnect reports state 5 first, then 0.
        assertEquals(List.of("state:5", "state:0"), rec.events);
    }

    @Test
    public void badAddressGattErrorAndLostLink() {
        shadowOf(getMainLooper()).idle();
        rec.events.clear();
        assertNotEquals(0, lib.connect("00:11:22:33:44", false));
        assertNotEquals(0, lib.connect("66:11:22:33:44:55", true));     // the adapter does not know it
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(), rec.events);

        lib.connect(ADDR, false);
        // Dropping the link with status 133 before the looper runs ends the connection attempt
        // early: the recorder sees error:8 and state 1 instead of state 3.
        stub.dropLink(133);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("state:2", "error:8", "state:1"), rec.events);

        rec.events.clear();
        lib.connect(ADDR, false);
        shadowOf(getMainLooper()).idle();
        // Dropping the link after the connection and its five characteristics have been reported
        // gives state 4 instead.
        stub.dropLink(8);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("state:2", "state:3", "chars:5", "state:4"), rec.events);
    }
}
