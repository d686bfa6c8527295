/*
 * Exercises SdmSingleton from its first init through stored devices, Bluetooth discovery, SPP and
 * USB connections, packet delivery and reconnection after a restart, all under Robolectric. setUp
 * clears the process-wide SioUSB instance, grants the Bluetooth permissions and registers a local
 * receiver that logs each connection-state broadcast as "state N" into the shared events list.
 * Discovery callbacks, the packet listener and the notification listener append to the same list,
 * so each test checks one ordered record of what the SDM reported. Work that finishes off the test
 * thread is awaited with waitFor, and tearDown releases the singleton so the next test's init
 * builds a fresh one.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.garrobex.scanners.ScannerJobsTest.frame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.siousblib.SioUSBTest;
import com.garrobex.siousblib.SioUSB;
import com.garrobex.siousblib.SioUSBUtils;
import com.garrobex.siousblib.stub.ShadowUsbConnection;
import com.garrobex.siousblib.stub.ShadowUsbPermission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The SDM core's jobs, from the host's start: stored devices, discovery, USB connection and data, auto-reconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbConnection.class, ShadowUsbPermission.class})
public class SdmTest {
    static final String MAC1 = "00:11:22:33:44:01", MAC2 = "00:11:22:33:44:02";
    final Application app = RuntimeEnvironment.getApplication();
    // Listener calls may arrive from threads other than the test's, so appends go through a
    // synchronized list; waitFor and the assertions read the same list.
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() throws Exception {
        // SioUSB keeps one instance per process, so it is cleared by reflection; otherwise USB
        // state from an earlier test would carry into this one.
        java.lang.reflect.Field usb = SioUSB.class.getDeclaredField("instance");   // one per process
        usb.setAccessible(true);
        usb.set(null, null);
        // Without these two grants the SDM would refuse scanning and connecting for lack of
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the state extra would be logged as "state -1".
                events.add("state " + intent.getIntExtra(SdmHandler.EXTRA_STATE, -1));
            }
        }, new IntentFilter(SdmHandler.ACTION_CONNECTION_STATE));
    }

    @After
    public void tearDown() {
        SdmSingleton.release();
    }

    // Polls up to 500 times with a 10 ms sleep, so it gives up after roughly five seconds plus the
    // idle time; each pass first runs any queued main-looper work, and the final assertTrue turns
    // a timeout into a test failure.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Records what discovery reports. */
    class Discovery implements iSdmCallbackDiscoverBluetooth {
        @Override public void onFoundBluetoothDevice(BluetoothDevice device, int rssi) { events.add(device.getAddress() + " " + rssi); }
        @Override public void onErrorBluetoothDiscover(String reason) { events.add("error " + reason); }
        @Override public void onScanBluetoothFinished(int mode) { events.add("finished " + mode); }
    }

    @Test
    public void startAndStoredDevicesSurviveARestart() {
        SdmSingleton sdm = SdmSingleton.init(app);
        assertSame(sdm, SdmSingleton.getInstance());
        // A second init returns the existing instance instead of building another.
        assertSame(sdm, SdmSingleton.init(app));
        assertNotNull(sdm.getDeviceHandler());

        DeviceListSingleton list = DeviceListSingleton.getInstance();
        SioDevice d = new SioDevice("AMS-1", MAC1, "SN1", 2, 7, true, -1);
        list.addDevice(d);
        list.addDevice(new SioDevice("Other", MAC2, "", 1, -1, false, -1));
        assertSame(d, list.getDevice(MAC1));
        assertEquals("RS4-0042", list.updateBleName(MAC1, "RS4-0042"));   // a real name becomes the device's name
        assertEquals("RS4-0042", list.updateBleName(MAC1, "ab"));          // a blank one does not
        list.setBleServiceType(MAC1, 1);
        list.updateNeedToReadBleNameInDB(MAC1, 1);
        list.updateDiscoverTime(MAC1, 1234L);
        assertTrue(list.isDeviceActive(MAC1));
        assertFalse(list.isDeviceActive(MAC2));
        list.deleteDevice(MAC2);

        // Re-initialising the list reads the stored devices back, so only what was persisted
        // survives.
        list = DeviceListSingleton.init(app);   // the same file, read again
        assertEquals(1, list.size());
        SioDevice again = list.getDevice(0);
        // Every field set above comes back. The device name is RS4-0042, while the stored BLE name
        // is the later "ab" even though it did not replace the name; then SN1, type 2, BLE type 7,
        // service type 1, needBleName 1 and discover time 1234.
        assertEquals("RS4-0042 ab SN1 2 7 1 1 1234", again.getDeviceName() + " " + again.getBleName() + " "
                + again.getDeviceSN() + " " + again.getDeviceType() + " " + again.getBLEtype() + " "
                + again.getBleServiceType() + " " + again.needBleName + " " + again.getDiscoverTime());
        assertNull(list.getDevice(MAC2));

        SearchableList<SioDevice> sorted = new SearchableList<>();   // most recently discovered first
        sorted.add(again);
        sorted.add(new SioDevice("new", MAC2, "", 2, -1, true, -1));
        // MAC2's discover time of 5000 is later than the first device's 1234, so
        // DiscoveringComparator puts MAC2 at index 0.
        sorted.get(MAC2).discoverTime = 5000L;
        Collections.sort(sorted, new DiscoveringComparator());
        assertEquals(MAC2, sorted.get(0).getDeviceAddr());
    }

    @Test
    public void classicDiscoveryReportsDevicesThenItsFinishOnce() {
        SdmSingleton sdm = SdmSingleton.init(app);
        Discovery cb = new Discovery();
        assertNotEquals(0, sdm.startDiscoverBluetooth(app, 1, cb));   // Bluetooth off: refused
        assertTrue(events.isEmpty());                                   // finish comes later, posted
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal yields an error callback and then a finish callback carrying the requested
        // mode 1, and only once the main looper has run.
        assertEquals(List.of("error Bluetooth is off", "finished 1"), events);
        events.clear();

        shadowOf(adapter).setEnabled(true);
        assertEquals(0, sdm.startDiscoverBluetooth(app, 1, cb));
        assertTrue(sdm.isScanningBluetooth());
        for (String mac : new String[]{MAC1, MAC2}) {
            // Each found device arrives as an ACTION_FOUND broadcast, with its RSSI passed as a
            // short extra.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(mac))
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The duplicate finished broadcast checks that the caller hears "finished" only once.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(MAC1 + " -60", MAC2 + " -60", "finished 1"), events);
        assertFalse(sdm.isScanningBluetooth());
    }

    @Test
    public void sppReaderConnectsSendsTagsAndDisconnects() throws Exception {
        shadowOf(adapter).setEnabled(true);
        SdmSingleton sdm = SdmSingleton.init(app);
        // The listener logs the sender's address followed by the packet's bytes read as UTF-8
        // text, which is how tag ids appear below as hex text such as E2001234.
        sdm.setPacketListener((packet, address) -> events.add(address + " " + new String(packet.toByteArray(), StandardCharsets.UTF_8)));
        DeviceListSingleton.getInstance().addDevice(new SioDevice("IDC-U5000 SPP", MAC1, "", 1, -1, true, -1));
        BluetoothSocket socket = adapter.getRemoteDevice(MAC1).createRfcommSocketToServiceRecord(   // the socket the SDM gets
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        assertEquals(0, sdm.connect(MAC1, "IDC-U5000 SPP"));
        waitFor(() -> events.contains("state 3"));
        // A 0x45 frame whose payload carries one tag with the id bytes E2 00 12 34; the listener
        // should receive that id as the text E2001234.
        shadowOf(socket).getInputStreamFeeder().write(frame(0x45, 1, 2, 3, 4, 5, 6, 7, 1, 0x05, 1, 1, 0xE2, 0x00, 0x12, 0x34, 0xC8));
        waitFor(() -> events.contains(MAC1 + " E2001234"));
        sdm.disconnect(MAC1);
        // Closing the feeder ends the socket's input stream, and only then does the state 0
        // broadcast arrive.
        shadowOf(socket).getInputStreamFeeder().close();   // the device hangs up
        waitFor(() -> events.contains("state 0"));
        // The complete record: states 2 and 3 while connecting, then the one tag, then state 0.
        assertEquals(List.of("state 2", "state 3", MAC1 + " E2001234", "state 0"), events);
    }

    /** Stores and connects an SPP device through the SDM; returns the socket it talks over. */
    BluetoothSocket connectSpp(SdmSingleton sdm, String mac, String name) throws Exception {
        DeviceListSingleton.getInstance().addDevice(new SioDevice(name, mac, "", 1, -1, true, -1));
        BluetoothSocket socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Counts the state-3 events already logged, so the wait also works when another device
        // connected earlier in the same test.
        int states = Collections.frequency(events, "state 3");
        assertEquals(0, sdm.connect(mac, name));
        waitFor(() -> Collections.frequency(events, "state 3") > states);
        return socket;
    }

    SdmSingleton sppHost() {
        shadowOf(adapter).setEnabled(true);
        SdmSingleton sdm = SdmSingleton.init(app);
        sdm.setPacketListener((packet, address) -> events.add(address + " " + new String(packet.toByteArray(), StandardCharsets.UTF_8)));
        sdm.setNotificationListener(new iSDMNotificationListener() {
            @Override public void showAlertDialog(String message) { events.add("dialog " + message); }
            @Override public void showToast(String message) { events.add("toast " + message); }
        });
        return sdm;
    }

    static byte[] join(byte[] a, byte[] b) {
        // copyOf makes the array long enough for both parts, and arraycopy then fills b in after
        // a.
        byte[] ab = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }

    @Test
    public void twoFramesInOneReadGiveBothTags() throws Exception {
        BluetoothSocket socket = connectSpp(sppHost(), MAC1, "IDC-U5000 SPP");
        // Both frames arrive in a single write, so the SDM has to split one read into two tags:
        // 7100000A, then 7100000B.
        shadowOf(socket).getInputStreamFeeder().write(join(frame(0x45, 1, 2, 3, 4, 5, 6, 7, 1, 0x05, 1, 1, 0x71, 0, 0, 0x0A, 0xC8),
                frame(0x45, 1, 2, 3, 4, 5, 6, 7, 1, 0x05, 1, 1, 0x71, 0, 0, 0x0B, 0xC8)));
        waitFor(() -> events.contains(MAC1 + " 7100000B"));
        assertEquals(List.of("state 2", "state 3", MAC1 + " 7100000A", MAC1 + " 7100000B"), events);
    }

    @Test
    public void frameWithALengthByteOver0x7FGivesAllItsTags() throws Exception {
        BluetoothSocket socket = connectSpp(sppHost(), MAC1, "IDC-U5000 SPP");
        int[] data = new int[8 + 9 * 16];   // serial, 9 tags of 12 bytes: length byte 0x9C
        data[7] = 9;
        for (int t = 0; t < 9; t++) {
            // Each tag takes 16 ints in the payload; its first value is 0x0D and its id's last
            // byte sits at offset 14.
            data[8 + 16 * t] = 0x0D;
            data[8 + 16 * t + 14] = t;   // last id byte
        }
        shadowOf(socket).getInputStreamFeeder().write(frame(0x45, data));
        // Eleven events means the two state events plus all nine tags.
        waitFor(() -> events.size() == 11);
        // Each id is 12 bytes, all zero except the last, so it prints as 24 hex digits ending in
        // 00 through 08.
        for (int t = 0; t < 9; t++) assertEquals(MAC1 + " 0000000000000000000000" + "0" + t, events.get(2 + t));
    }

    @Test
    public void systemParamToastIsTheFramesOwnReaders() throws Exception {
        SdmSingleton sdm = sppHost();
        connectUsbReader(sdm, SioUSBTest.cp210x("/dev/bus/usb/001/007"));   // A (Robolectric has one RFCOMM socket)
        // B connects and disconnects before A's frame arrives, so the toast below must be built
        // from the frame's own bytes: soft 9A, hard 21 and the seven serial bytes 01 to 07.
        BluetoothSocket b = connectSpp(sdm, MAC2, "IDC-U5000 B");
        sdm.disconnect(MAC2);
        shadowOf(b).getInputStreamFeeder().close();
        waitFor(() -> events.contains("state 0"));
        ShadowUsbConnection.latest().send(frame(0x10, 0x9A, 0x21, 1, 2, 3, 4, 5, 6, 7));
        waitFor(() -> events.contains("toast Soft:9A Hard:21 DevSN:01020304050607"));
    }

    @Test
    public void deviceWithNoProtocolSendsItsBytesAsReceived() throws Exception {
        // The KDC300 name is used for a device with no protocol, whose bytes the SDM passes on
        // unchanged.
        BluetoothSocket socket = connectSpp(sppHost(), MAC1, "KDC300");
        shadowOf(socket).getInputStreamFeeder().write("4006381333931\r\n".getBytes(StandardCharsets.UTF_8));
        // Three events means the two state events plus the first line, CR LF included.
        waitFor(() -> events.size() == 3);
        shadowOf(socket).getInputStreamFeeder().write("0123456789012\r\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> events.size() == 4);
        assertEquals(List.of("state 2", "state 3", MAC1 + " 4006381333931\r\n", MAC1 + " 0123456789012\r\n"), events);
    }

    /** Stores and connects an attached USB CF-RU5000 through the SDM; returns its address. */
    String connectUsbReader(SdmSingleton sdm, UsbDevice usb) throws Exception {
        ((ShadowUsbPermission) Shadow.extract(app.getSystemService(UsbManager.class))).addOrUpdateUsbDevice(usb, true);
        String address = SioUSBUtils.getUSBDeviceAddress(usb);
        // The reader is stored under the address derived from the UsbDevice, with device type 4
        // and the USB device name as its BLE name.
        SioDevice reader = new SioDevice("dChamp RU5000", address, "", 4, -1, true, -1);   // after the USB type choice
        reader.bleName = SioUSBUtils.getUSBDeviceName(usb);
        DeviceListSingleton.getInstance().addDevice(reader);
        assertEquals(0, sdm.connect(address, reader.getDeviceName()));
        waitFor(() -> events.contains("state 3"));
        return address;
    }

    @Test
    public void usbReaderConnectsSendsParsedTagsAndToastsThenReconnectsAfterARestart() throws Exception {
        UsbDevice usb = SioUSBTest.cp210x("/dev/bus/usb/001/007");
        SdmSingleton sdm = sppHost();
        // An address that is not in the device list is refused with -1.
        assertEquals(-1, sdm.connect("/dev/bus/usb/009/009", "unknown"));
        String address = connectUsbReader(sdm, usb);
        assertEquals(List.of("state 2", "state 3"), events);
        // A successful connect adds the device to the last-connected list.
        assertEquals(1, sdm.getListLastConnected().size());
        events.clear();

        // one tag with a 4-byte id, then the reader's system parameters
        ShadowUsbConnection.latest().send(frame(0x45, 1, 2, 3, 4, 5, 6, 7, 1, 0x05, 1, 1, 0xE2, 0x00, 0x12, 0x34, 0xC8));
        // A 0x10 system-parameter frame becomes a toast: bytes 03 and 21 give "Soft:03 Hard:21",
        // and the seven bytes after them give the DevSN.
        ShadowUsbConnection.latest().send(frame(0x10, 0x03, 0x21, 1, 2, 3, 4, 5, 6, 7));
        waitFor(() -> events.size() == 2);
        assertEquals(List.of(address + " E2001234", "toast Soft:03 Hard:21 DevSN:01020304050607"), events);

        SdmSingleton.release();    // restart: the device that was connected last is looked for again
        events.clear();
        sdm = SdmSingleton.init(app);
        assertEquals(0, sdm.getListLastConnected().get(address).getDeviceState());   // not connected yet
        // Runs the main-looper tasks due within the next two seconds before the attach broadcast
        // is sent.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The attach broadcast carries the same UsbDevice, and the reconnection it starts is
        // confirmed by the wait for state 3.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        waitFor(() -> events.contains("state 3"));

        sdm.disconnect(address);   // the user's disconnect: not reconnected again
        waitFor(() -> events.contains("state 0"));
        // After a disconnect the user asked for, the device leaves the last-connected list, so no
        // further reconnection is attempted.
        assertEquals(0, sdm.getListLastConnected().size());
    }
}
