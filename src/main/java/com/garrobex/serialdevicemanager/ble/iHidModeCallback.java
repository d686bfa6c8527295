package com.garrobex.serialdevicemanager.ble;

/**
 * Result of a HID mode read or write (HidModeEngine); -1 when the device did not answer.
 */
public interface iHidModeCallback {
    void onWriteHidModeResult(String address, int result);

    void onReadHidModeResult(String address, int mode);
}
