package com.garrobex.siousblib;

import android.hardware.usb.UsbDevice;

/**
 * Told by SioUSB of USB devices found attached or lost.
 */
public interface iSDMCallbackDiscoverUSB {
    void onFoundUSBDevice(UsbDevice device);

    void onLostUSBDevice(UsbDevice device);
}
