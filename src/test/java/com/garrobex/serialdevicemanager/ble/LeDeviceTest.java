/*
 * Runs LeDevice and HidModeEngine against a TruConnect device stub through the BLE library
 * singleton, with Host recording each callback into the events list it inherits. setUp stores the
 * stub's device in the device list and sets the callbacks before init; tearDown deinits and
 * unregisters. Each test connects, idles the main looper so queued work runs, then compares the
 * recorded events or the stub's counters with what is expected.
 */
package com.garrobex.serialdevicemanager.ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.garrobex.blelib.BLEHandlerSingleton;
import com.garrobex.blelib.BleRecorder;
import com.garrobex.blelib.ServiceCharacteristic;
import com.garrobex.scanners.TruConnectScanner;
import com.garrobex.serialdevicemanager.ble.stub.TruConnectDeviceStub;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeDeviceTest {
    static final String ADDR = "00:11:22:33:44:66";
    final Application app = RuntimeEnvironment.getApplication();
    final BLEHandlerSingleton lib = BLEHandlerSingleton.getInstance();
    final Host host = new Host();
    TruConnectDeviceStub stub;

    /** Plays BleHandler's part: a LeDevice at state 3, data to it or to the HID engine. */
    class Host extends BleRecorder implements LeDevice.iLeDevice, iHidModeCallback {
        LeDevice le;
        HidModeEngine hid;

        /**
         * A LeDevice is made only when the connection status reaches 3, so the other callbacks
         * rely on that status arriving before characteristics or data.
         */
        @Override public void onConnectionStatus(String a, String n, int s) { super.onConnectionStatus(a, n, s); if (s == 3) le = new LeDevice(a, this); }
        @Override public void onCharacteristics(String a, ArrayList<ServiceCharacteristic> l) { le.onCharacteristics(l); events.add("type:" + le.getBleServiceType()); }
        /**
         * While a HID engine is set, bytes on the mode characteristic go to it as a single mode
         * byte and all other bytes go to it as data; otherwise everything goes to the LeDevice.
         */
        @Override public void onDataRead(String a, String uuid, byte[] d) {
            if (hid == null) le.onDataRead(uuid, d);
            else if (uuid.equals(TruConnectScanner.CHARACTERISTIC_TRUCONNECT_MODE_UUID)) hid.onModeByte(d[0]);
            else hid.onData(d);
        }
        @Override public void sendBleData(String a, String uuid, byte[] d, int len) {
            // Mode writes are recorded as mode:<byte>, and other writes as uuid:text, decoding
            // only the first len bytes.
            events.add(uuid.equals(TruConnectScanner.CHARACTERISTIC_TRUCONNECT_MODE_UUID) ? "mode:" + d[0] : uuid + ":" + new String(d, 0, len, StandardCharsets.UTF_8));
        }
        @Override public void startFirstCommand(String a, int ms, boolean name) { events.add("first:" + ms + ":" + name); }
        @Override public void sendBatteryLevel(String a, int level) { events.add("battery:" + level); }
        /**
         * Either HID result clears the engine, so later reads go back to the LeDevice.
         */
        @Override public void onWriteHidModeResult(String a, int r) { events.add("hidWrite:" + r); hid = null; }
        @Override public void onReadHidModeResult(String a, int m) { events.add("hidRead:" + m); hid = null; }
    }

    @Before
    public void setUp() {
        stub = new TruConnectDeviceStub(BleRecorder.phone(), ADDR, "SDM-Tru 8");
        DeviceListSingleton.init(app).addDevice(new SioDevice("SDM-Tru 8", ADDR, "", 2, 0, true, -1));
        // Callbacks are set before init, so serviceConnected is recorded as the first event.
        lib.SetCallbacks(host);
        lib.init(app);
    }

    @After
    public void tearDown() {
        lib.deinit();
        lib.UnregisterCallbacks(host);
    }

    private void connect() {
        lib.connect(ADDR, true);
        shadowOf(getMainLooper()).idle();
        host.events.clear();
    }

    @Test
    public void connectEnablesNotificationsAndStartsFirstCommand() {
        lib.connect(ADDR, true);
        shadowOf(getMainLooper()).idle();
        // The expected order is: service bound, callbacks registered, state 2 then 3, service type
        // 1 found, then the first command scheduled at 100 ms with its name flag false.
        assertEquals(List.of("serviceConnected", "registered", "state:2", "state:3", "type:1", "first:100:false"), host.events);
    }

    @Test
    public void dataBothWays() {
        connect();
        stub.pushData("0123456789ABCDEFGHIJ-4006381333931\r\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(getMainLooper()).idle();
        // One 36-byte push comes back as two events: the first 20 bytes, then the remaining 16.
        assertEquals(List.of(LeDevice.TRUCONNECT_TX + ":0123456789ABCDEFGHIJ", LeDevice.TRUCONNECT_TX + ":-4006381333931\r\n"), host.events);

        String text = "set sy c e 1 then a text over two chunks\u00e9";
        lib.setWriteTimeout(ADDR, 50);
        // The text is 42 UTF-8 bytes, with é taking two, and it goes out as three writes. With a
        // 50 ms write timeout only the first is sent at once, and the rest need the 200 ms idle.
        host.le.writeData(text);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, stub.getRxWrites());    // the next chunk waits for the pause
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3, stub.getRxWrites());
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), stub.getStreamData());
    }

    @Test
    public void modeAndBattery() {
        connect();
        host.le.writeMode(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, stub.getMode());
        host.le.readMode();
        host.le.writeMode(0);
        stub.setBattery(42);
        host.le.ReadBatteryLevel();
        shadowOf(getMainLooper()).idle();
        // Events follow the call order: writeMode(1) recorded as mode byte 3, the mode read back
        // as 3, writeMode(0) recorded as 1, then the battery level given to the stub.
        assertEquals(List.of("mode:3", "mode:3", "mode:1", "battery:42"), host.events);
    }

    @Test
    public void bleNameStatuses() {
        SioDeviceAccessorBle.getDevice().setNeedBleName(DeviceListSingleton.getInstance().getDevice(ADDR), 1);
        lib.connect(ADDR, true);
        shadowOf(getMainLooper()).idle();
        // With the BLE name needed, events 5 and 6 are name statuses 4 and 6 carrying the name,
        // and no first command is started.
        assertEquals(List.of("name:4:SDM-Tru 8", "name:6:SDM-Tru 8"), host.events.subList(5, 7));
        assertTrue(host.events.stream().noneMatch(e -> e.startsWith("first")));

        lib.disconnect(ADDR, false);
        // Without a GAP name, the same request gives status 0 and then 6, both with a null name.
        stub.withoutGapName();
        connect();
        lib.getTruBleName(ADDR);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("name:0:null", "name:6:null"), host.events);
    }

    @Test
    public void hidModeWriteReadAndTimeoutCallBackOnce() {
        connect();
        host.hid = new HidModeEngine(ADDR, lib, app, host);
        // Writing HID mode 2 sets the stub's HID mode, calls back once with result 0 and leaves
        // the stub in stream mode.
        host.hid.start(2, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("hidWrite:0"), host.events);
        assertEquals(2, stub.getHidMode());
        assertEquals(1, stub.getUfNotes());
        assertEquals(TruConnectDeviceStub.STREAM_MODE, stub.getMode());

        host.hid = new HidModeEngine(ADDR, lib, app, host);
        // start() without arguments only reads, reporting mode 2.
        host.hid.start();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("hidWrite:0", "hidRead:2"), host.events);

        stub.setAnswering(false);
        host.hid = new HidModeEngine(ADDR, lib, app, host);
        host.hid.start();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // At 4 s the read is still waiting, so its timeout lies between 4 and 14 s.
        assertEquals(2, host.events.size());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // one callback, and stream mode written again (its notification goes to the LeDevice)
        assertEquals(List.of("hidWrite:0", "hidRead:2", "hidRead:-1", "mode:1"), host.events);
    }
}
