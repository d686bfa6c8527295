/*
 * Drives SioUSB as the SDM calls it, under Robolectric with shadowed USB connections and
 * permission handling. The USB devices are built in code. Connection status and received bytes
 * come back as Messages to a main-looper Handler, which stores them in msgs. await then picks each
 * one out by its what code, so the tests can check state changes in order. setUp gives every test
 * a fresh SioUSB instance and a default device, and tearDown deinitializes it.
 */
package com.garrobex.siousblib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.garrobex.loggerlib.Logger;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The USB serial jobs run through SioUSB as the SDM calls it, against a stand-in CP210x device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbConnection.class, ShadowUsbPermission.class})
public class SioUSBTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final UsbManager manager = ctx.getSystemService(UsbManager.class);
    private final List<Message> msgs = new ArrayList<>();
    // Copies each message with Message.obtain, because the looper recycles the original once
    // handleMessage returns.
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            msgs.add(Message.obtain(msg));
        }
    };
    private SioUSB usb;
    private UsbDevice dev;
    private String address, name; // as the SDM stores them

    @Before
    public void setUp() {
        // Clears the singleton so getInstance builds a new instance rather than reusing one from
        // an earlier test.
        SioUSB.instance = null;
        usb = SioUSB.getInstance(ctx);
        usb.init(new Logger());
        dev = cp210x("/dev/bus/usb/001/002");
        address = SioUSBUtils.getUSBDeviceAddress(dev);
        name = SioUSBUtils.getUSBDeviceName(dev);
    }

    @After
    public void tearDown() {
        usb.deinit();
    }

    /** A CP210x bridge: one vendor interface with a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice cp210x(String path) {
        return cp210x(path, 0xEA60);
    }

    static UsbDevice cp210x(String path, int pid) {
        // Interface class 0xFF is vendor-specific. Endpoint 0x81 is bulk IN and 0x01 is bulk OUT,
        // both with 64-byte packets.
        UsbInterface intf = new UsbInterface(0, 0, "serial", 0xFF, 0, 0);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        cfg.setInterfaces(new Parcelable[]{intf});
        return new UsbDevice.Builder(path, 0x10C4, pid, 0, 0, 0, "Silicon Labs", "CP2102", "1.0",
                new UsbConfiguration[]{cfg}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private void attach(boolean permission) {
        // Adds dev to the shadowed UsbManager with the given permission, or updates it if already
        // present.
        shadowOf(manager).addOrUpdateUsbDevice(dev, permission);
    }

    /** Runs the main looper until a message with this what arrives (the reader posts from its thread). */
    private Message await(int what) throws InterruptedException {
        // Polls up to 150 times with 20 ms sleeps, about 3 seconds. Each pass idles the main
        // looper so posted messages get delivered. The match is removed, so a later wait for the
        // same code needs a new message.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : msgs) {
                if (m.what == what) {
                    msgs.remove(m);
                    return m;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no message " + what);
    }

    private void assertState(int state) throws InterruptedException {
        Message m = await(ConstantsUSB.MSG_CONNECTION_STATUS);
        assertEquals(state, m.arg1);
        // Status messages carry the device address in their bundle, and the test checks it against
        // the one it connected.
        assertEquals(address, m.getData().getString("address"));
    }

    @Test
    public void attachedAndLostDevicesReachTheRegisteredCallback() {
        List<String> seen = new ArrayList<>();
        usb.setCallbacksDiscover(new iSDMCallbackDiscoverUSB() {
            @Override
            public void onFoundUSBDevice(UsbDevice d) {
                seen.add("found " + SioUSBUtils.getUSBDeviceAddress(d));
            }

            @Override
            public void onLostUSBDevice(UsbDevice d) {
                seen.add("lost " + SioUSBUtils.getUSBDeviceAddress(d));
            }
        });
        attach(false);
        usb.postListOfAttachedUSBDevices(); // the picker asks for the list
        usb.foundDevice(dev);               // USB_DEVICE_ATTACHED
        usb.setLostDevice(dev);             // USB_DEVICE_DETACHED
        // The callback gets "found" from both the list request and the attach, then "lost", in
        // call order.
        assertEquals(Arrays.asList("found " + address, "found " + address, "lost " + address), seen);
    }

    @Test
    public void connectFailsAnAbsentDeviceAndOpensAPermittedOneUnderItsAssignedName() throws Exception {
        usb.connect(handler, address, name, UsbDeviceName.NF2.toString());
        // With nothing attached, connect reports failure.
        assertState(SioUSB.STATE_CONNECTION_FAIL);

        attach(true);
        usb.connect(handler, address, name, UsbDeviceName.NF2.toString());
        assertState(SioUSB.STATE_CONNECTED);
        // The device record keeps the name given as connect's fourth argument.
        assertEquals(UsbDeviceName.NF2.toString(), usb.m_devices.get(0).attachedUSBDeviceName);
    }

    @Test
    public void withoutPermissionThePermissionAnswerOpensTheDevice() throws Exception {
        // What the SDM's receiver does with the answer.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                // Opens the device only when the broadcast carries a device and a granted
                // permission.
                if (d != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    usb.openDevice(d);
                }
            }
        }, new IntentFilter(ConstantsUSB.ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        attach(false);
        usb.connect(handler, address, name, UsbDeviceName.NF2.toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Without permission, connect posts no status yet and waits for the answer.
        assertTrue(msgs.isEmpty());
        ShadowUsbPermission system = Shadow.extract(manager);
        // Grants permission. The receiver above then opens the device, and CONNECTED follows.
        assertTrue(system.answer(ctx, true));
        assertState(SioUSB.STATE_CONNECTED);
    }

    @Test
    public void connectOpensTheAddressedOneOfTwoLikeDevicesAtItsAssignedRate() throws Exception {
        dev = cp210x("/dev/bus/usb/001/003", 0xEA70); // a bridge not forced to 9600
        attach(true);
        dev = cp210x("/dev/bus/usb/001/004", 0xEA70);
        attach(true);
        for (UsbDevice d : manager.getDeviceList().values()) {
            // Leaves dev at the last entry in the map's iteration order, which may not be the
            // device attached last.
            dev = d; // the later one in map order
        }
        address = SioUSBUtils.getUSBDeviceAddress(dev);
        usb.connect(handler, address, SioUSBUtils.getUSBDeviceName(dev), UsbDeviceName.RU5000.toString());
        assertState(SioUSB.STATE_CONNECTED);
        // The rate is checked by its control request. For example, 57600 is 0xE100, sent as the
        // little-endian bytes 00 E1 00 00.
        assertArrayEquals(new byte[]{0x00, (byte) 0xE1, 0, 0}, ShadowUsbConnection.latest().control(0x1E)); // 57600
    }

    @Test
    public void bytesFromTheDeviceReachTheHandler() throws Exception {
        attach(true);
        usb.connect(handler, address, name, UsbDeviceName.NF2.toString());
        assertState(SioUSB.STATE_CONNECTED);
        byte[] scan = "04A1B2C3\r\n".getBytes();
        ShadowUsbConnection.latest().send(scan);
        Message m = await(ConstantsUSB.MSG_RECEIVE_DATA);
        assertEquals(scan.length, m.arg1);
        assertEquals(address, m.getData().getString("address"));
        // The bundle's array may be longer than the read, so only the first arg1 bytes are
        // compared.
        assertArrayEquals(scan, Arrays.copyOf(m.getData().getByteArray("data"), m.arg1));
    }

    @Test
    public void writeReachesTheDeviceAndDisconnectReportsNone() throws Exception {
        attach(true);
        usb.connect(handler, address, name, UsbDeviceName.NF2.toString());
        assertState(SioUSB.STATE_CONNECTED);
        byte[] cmd = {0x1B, 'V', '\r'};
        // Writes are addressed by device name, not address.
        usb.write(name, cmd);
        assertArrayEquals(cmd, ShadowUsbConnection.latest().received());
        usb.disconnect(handler, name, address);
        assertState(SioUSB.STATE_NONE);
        // Disconnect reports STATE_NONE and drops the device record.
        assertTrue(usb.m_devices.isEmpty());
    }
}
