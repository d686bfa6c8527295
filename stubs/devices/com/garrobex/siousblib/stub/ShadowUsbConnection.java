// Stands for the USB serial device at the other end of a UsbDeviceConnection: bulk IN transfers
// read the bytes the device has queued for the host, bulk OUT transfers are recorded as received by
// the device, and so is the data stage of each control transfer, by request code. Robolectric's own
// ShadowUsbDeviceConnection answers the rest (claimInterface); its bulkTransfer ignores the direction
// and blocks on a pipe, hence this shadow.
package com.garrobex.siousblib.stub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * UsbDeviceConnection shadow backed by a serial device's own buffers.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection extends ShadowUsbDeviceConnection {
    private static ShadowUsbConnection latest;
    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private final Map<Integer, byte[]> controls = new HashMap<>();

    /** The connection whose interface was claimed last. */
    public static ShadowUsbConnection latest() {
        return latest;
    }

    @Resetter
    public static void reset() {
        latest = null;
    }

    /** The device sends these bytes to the host. */
    public void send(byte[] bytes) {
        toHost.add(bytes.clone());
    }

    /** Everything the host has written to the device. */
    public synchronized byte[] received() {
        return fromHost.toByteArray();
    }

    /** The data stage of the last control transfer with this request code; null if none came. */
    public synchronized byte[] control(int request) {
        return controls.get(request);
    }

    @Override
    @Implementation
    protected synchronized int controlTransfer(int type, int request, int value, int index, byte[] data, int length, int timeout) {
        controls.put(request, data == null ? new byte[0] : Arrays.copyOf(data, length));
        return length;
    }

    @Override
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        latest = this;
        return super.claimInterface(intf, force);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (this) {
                fromHost.write(buffer, 0, length);
            }
            return length;
        }
        try {
            byte[] chunk = toHost.poll(timeout, TimeUnit.MILLISECONDS);
            if (chunk == null) {
                return -1;
            }
            int n = Math.min(chunk.length, length);
            System.arraycopy(chunk, 0, buffer, 0, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
