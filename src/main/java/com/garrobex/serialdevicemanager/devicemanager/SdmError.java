/*
 * Maps the SDM's numeric error codes to short English text for logs and callbacks.
 */
package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Error codes of the SDM and its BLE library, and their text.
 */
public class SdmError {
    public static final int ERR_NO_BLUETOOTH_ADAPTER = 1;
    public static final int ERR_BLE_NOT_SUPPORTED = 2;
    public static final int ERR_BLUETOOTH_OFF = 3;
    public static final int ERR_DISCOVERY_NOT_STARTED = 4;

    public static String getErrorString(int code) {
        switch (code) {
            // 0 matches the success value that startDiscoverBluetooth returns.
            case 0: return "No error";
            case ERR_NO_BLUETOOTH_ADAPTER: return "No Bluetooth adapter";
            case ERR_BLE_NOT_SUPPORTED: return "BLE is not supported";
            case ERR_BLUETOOTH_OFF: return "Bluetooth is off";
            case ERR_DISCOVERY_NOT_STARTED: return "Discovery did not start";
            // Any other code, negative ones included, gives "Error " followed by the number, so 7
            // gives "Error 7".
            default: return "Error " + code;
        }
    }
}
