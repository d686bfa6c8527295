package com.garrobex.blelib;

/**
 * The BLE library's TruConnect side.
 */
public interface LIBHandlerAPItruconnect {
    /** Starts reading the device's BLE name (results through onTruBleName); 0 when started. */
    int getTruBleName(String address);
}
