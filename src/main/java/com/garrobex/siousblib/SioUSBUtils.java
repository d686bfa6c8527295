package com.garrobex.siousblib;

import android.hardware.usb.UsbDevice;

import java.util.Locale;

/**
 * The two strings that identify an attached USB device to SioUSB and to the SDM.
 */
public class SioUSBUtils {

    /**
     * "PID:0x%04X\nVID:0x%04X", the form SioUSB.connect parses; write, disconnect and findDevice
     * find the device by it. Null for a null device.
     */
    public static String getUSBDeviceName(UsbDevice device) {
        if (device == null) {
            return null;
        }
        return String.format(Locale.US, "PID:0x%04X\nVID:0x%04X", device.getProductId(), device.getVendorId());
    }

    /**
     * The system's device name (/dev/bus/usb/...), the key openDevice reads the assigned name by.
     * Null for a null device.
     */
    public static String getUSBDeviceAddress(UsbDevice device) {
        if (device == null) {
            return null;
        }
        return device.getDeviceName();
    }
}
