/*
 * Drives SdmSingleton end to end with TruConnect device stubs on the phone adapter from
 * BleRecorder. setUp routes connection-state broadcasts, packets and notifications into one events
 * list, and tearDown releases the singleton. Devices are stored in DeviceListSingleton before
 * connect, which waits for a new state 3 and then lets the first command run. The tests then push
 * data from the stubs, call into the device and BLE handlers, and compare the events and the
 * stubs' counters.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import static com.garrobex.scanners.ScannerJobsTest.frame;
import static com.garrobex.serialdevicemanager.devicemanager.SdmTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.blelib.BleRecorder;
import com.garrobex.serialdevicemanager.ble.iHidModeCallback;
import com.garrobex.serialdevicemanager.ble.stub.TruConnectDeviceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** BLE devices through the SDM: scan, connect, data both ways, configuration, soft reset, name, HID mode, errors. */
@RunWith(RobolectricTestRunner.class)
public class BleSdmTest {
    static final String MAC = "00:11:22:33:44:0A", MAC2 = "00:11:22:33:44:0B";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks add to the list while waitFor polls it, so it is synchronized.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    BluetoothAdapter adapter;
    SdmSingleton sdm;

    @Before
    public void setUp() {
        adapter = BleRecorder.phone();
        // Each connection-state broadcast is recorded as state N, with -1 when the extra is
        // missing; registering before init catches the earliest ones.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("state " + intent.getIntExtra(SdmHandler.EXTRA_STATE, -1));
            }
        }, new IntentFilter(SdmHandler.ACTION_CONNECTION_STATE));
        sdm = SdmSingleton.init(app);
        // Packets are recorded as the address, a space and the packet text, as in MAC + "
        // E2001234".
        sdm.setPacketListener((packet, address) -> events.add(address + " " + new String(packet.toByteArray(), StandardCharsets.UTF_8)));
        sdm.setNotificationListener(new iSDMNotificationListener() {
            @Override public void showAlertDialog(String message) { events.add("dialog " + message); }
            @Override public void showToast(String message) { events.add("toast " + message); }
        });
        idle();
    }

    @After
    public void tearDown() {
        SdmSingleton.release();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    SioDevice store(String name) {
        return store(MAC, name);
    }

    SioDevice store(String mac, String name) {
        SioDevice d = new SioDevice(name, mac, "", 2, -1, true, -1);
        DeviceListSingleton.getInstance().addDevice(d);
        return d;
    }

    void connect(SioDevice d) throws InterruptedException {
        // Counting the state 3 events already seen makes a second connect wait for its own state
        // 3, not an earlier device's.
        int connected = Collections.frequency(events, "state 3");
        assertEquals(0, sdm.connect(d.getDeviceAddr(), d.getDeviceName()));
        waitFor(() -> Collections.frequency(events, "state 3") > connected);
        // The second of looper time lets the first command scheduled after connecting run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the first command starts
    }

    @Test
    public void scanFindsTheReaderWhichConnectsSendsTagsAndDisconnects() throws Exception {
        TruConnectDeviceStub reader = new TruConnectDeviceStub(adapter, MAC, "IDC-U5000 7");
        reader.setBattery(77);
        assertEquals(0, sdm.startDiscoverBluetooth(app, 3, new iSdmCallbackDiscoverBluetooth() {
            @Override public void onFoundBluetoothDevice(BluetoothDevice device, int rssi) { events.add("found " + device.getName() + " " + rssi); }
            @Override public void onErrorBluetoothDiscover(String reason) { events.add("error " + reason); }
            @Override public void onScanBluetoothFinished(int mode) { events.add("finished " + mode); }
        }));
        assertTrue(sdm.isScanningBLE());
        // Within 11 s of looper time the scan reports the stub once, with RSSI -60, and then
        // finishes in mode 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(List.of("found IDC-U5000 7 -60", "finished 3"), events);
        events.clear();

        SioDevice d = store("IDC-U5000 7");
        connect(d);
        assertEquals(List.of("state 2", "state 3"), events);
        // Service type 1 and the battery level set on the stub, 77, are both read during the
        // connection.
        assertEquals(1, d.getBleServiceType());
        assertEquals(77, d.getBatteryLevel());
        reader.pushData(frame(0x45, 1, 2, 3, 4, 5, 6, 7, 1, 0x05, 1, 1, 0xE2, 0x00, 0x12, 0x34, 0xC8));
        waitFor(() -> events.contains(MAC + " E2001234"));

        events.clear();
        sdm.disconnect(MAC);
        idle();
        // A disconnect by the user reports state 5, then 0.
        assertEquals(List.of("state 5", "state 0"), events);
    }

    @Test
    public void softResetPulsesGpio1ThenReconfiguresWhileAnotherReaderSendsOn() throws Exception {
        TruConnectDeviceStub module = new TruConnectDeviceStub(adapter, MAC, "EUB4-0001");
        TruConnectDeviceStub reader = new TruConnectDeviceStub(adapter, MAC2, "IDC-U5000 8");
        connect(store("EUB4-0001"));
        // stream mode -> command mode -> header, echo, get all
        waitFor(() -> module.getRxWrites() == 3);
        assertEquals(3, module.getMode());
        // A second reader is connected so its data can be checked while the module resets.
        connect(store(MAC2, "IDC-U5000 8"));

        sdm.getDeviceHandler().makeReset("00:11:22:33:44:99");   // unknown: nothing
        sdm.getDeviceHandler().makeReset(MAC);   // the reset's own "EUB4reboot" session: header, gse 1 1, gse 1 0
        // The reset's session has begun once a fourth write reaches the module.
        waitFor(() -> module.getRxWrites() >= 4);
        reader.pushData(frame(0x45, 1, 2, 3, 4, 5, 6, 7, 1, 0x05, 1, 1, 0xE2, 0x00, 0x12, 0x34, 0xC8));
        // The other reader's tag is still delivered during the reset.
        waitFor(() -> events.contains(MAC2 + " E2001234"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> module.getRxWrites() == 6);
        // Each entry is a time and a level: GPIO 1 goes high, then low at least 200 ms later, with
        // no other change.
        List<long[]> gpio1 = module.getGpioLevels(1);
        assertEquals(2, gpio1.size());
        assertEquals(List.of(1L, 0L), List.of(gpio1.get(0)[1], gpio1.get(1)[1]));   // high, then low
        assertTrue(gpio1.get(1)[0] - gpio1.get(0)[0] >= 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // then the device is configured again
        // Three more writes, 9 in all, are the configuration run again, and GPIO 1 does not change
        // any further.
        waitFor(() -> module.getRxWrites() == 9);
        assertEquals(2, module.getGpioLevels(1).size());
    }

    @Test
    public void aLinkLostInTheFirstSessionIsReconnectedButNotAfterTheUsersDisconnect() throws Exception {
        TruConnectDeviceStub reader = new TruConnectDeviceStub(adapter, MAC, "IDC-U5000 7");
        connect(store("IDC-U5000 7"));
        events.clear();
        // Dropping the link with status 8 in the first session gives state 4, then a reconnect
        // through 2 to 3 once the device is found advertising.
        reader.dropLink(8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));   // looked for, found advertising
        waitFor(() -> events.contains("state 3"));
        assertEquals(List.of("state 4", "state 2", "state 3"), events);

        sdm.disconnect(MAC);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // After the user's disconnect, 12 s pass with no reconnect: only states 5 and 0 are added.
        assertEquals(List.of("state 4", "state 2", "state 3", "state 5", "state 0"), events);
    }

    @Test
    public void nameIsReadHidModeIsReadAndWrittenAndAGattErrorAsksForAPowerCycle() throws Exception {
        TruConnectDeviceStub module = new TruConnectDeviceStub(adapter, MAC, "AMS-7");
        SioDevice d = store("AMS-7");
        // needBleName 1 makes the connection read the BLE name, after which the field is reset to
        // 0.
        d.needBleName = 1;
        connect(d);
        assertEquals("AMS-7", d.getBleName());
        assertEquals(0, d.needBleName);
        waitFor(() -> module.getRxWrites() == 3);   // its configuration
        TruConnectDeviceStub reader = new TruConnectDeviceStub(adapter, MAC2, "IDC-U5000 8");
        connect(store(MAC2, "IDC-U5000 8"));

        iHidModeCallback hid = new iHidModeCallback() {
            @Override public void onWriteHidModeResult(String address, int result) { events.add("hid written " + result); }
            @Override public void onReadHidModeResult(String address, int mode) { events.add("hid mode " + mode); }
        };
        events.clear();
        // writeHidMode returns 0 when the write is started; for an address not connected it
        // returns 4, as checked below.
        assertEquals(0, sdm.getBleHandler().writeHidMode(MAC, 2, true, hid));
        waitFor(() -> events.contains("hid written 0"));
        sdm.getBleHandler().readHidMode(MAC, hid);
        waitFor(() -> events.contains("hid mode 2"));
        module.setAnswering(false);
        // With the module silent, this read ends within the 6 s with mode -1, and the other
        // reader's tag arrives before that.
        sdm.getBleHandler().readHidMode(MAC, hid);
        reader.pushData(frame(0x45, 1, 2, 3, 4, 5, 6, 7, 1, 0x05, 1, 1, 0xE2, 0x00, 0x12, 0x34, 0xC8));   // the other reader's tag goes on
        waitFor(() -> events.contains(MAC2 + " E2001234"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("hid written 0", "hid mode 2", MAC2 + " E2001234", "hid mode -1"), events);
        // getTruBleName still runs for a device deleted from the list, and the last event
        // afterwards is state 3.
        DeviceListSingleton.getInstance().deleteDevice(MAC2);   // no longer stored, its name is still read
        sdm.getBleHandler().getTruBleName(MAC2);
        idle();
        assertEquals("state 3", events.get(events.size() - 1));   // and its first command starts
        assertEquals(4, sdm.getBleHandler().writeHidMode("00:11:22:33:44:99", 1, false, hid));

        events.clear();
        // With countBoundFailed at 3, a link drop with status 133 shows the power cycle dialog,
        // and the device is not left in state 3.
        d.countBoundFailed = 3;
        module.dropLink(133);
        idle();
        assertEquals("dialog Please power cycled the AMS-7 to connect", events.get(0));
        assertTrue(events.toString(), d.getDeviceState() != 3);
    }
}
