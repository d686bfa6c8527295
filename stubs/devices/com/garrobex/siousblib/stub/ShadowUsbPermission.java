// Stands for the system's USB permission dialog, which Robolectric's ShadowUsbManager leaves out:
// requestPermission holds the app's PendingIntent, and answer() does what the system does when the
// user answers: records the permission and sends that PendingIntent with the device and the
// granted flag filled in (the fill-in only takes on a mutable PendingIntent).
package com.garrobex.siousblib.stub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * UsbManager shadow that holds a permission request until it is answered.
 */
@Implements(UsbManager.class)
public class ShadowUsbPermission extends ShadowUsbManager {
    private UsbDevice device;
    private PendingIntent reply;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        this.device = device;
        this.reply = pi;
    }

    /** Answers the pending request; false when nothing was asked. */
    public boolean answer(Context context, boolean granted) throws PendingIntent.CanceledException {
        if (reply == null) {
            return false;
        }
        addOrUpdateUsbDevice(device, granted);
        reply.send(context, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        reply = null;
        return true;
    }
}
