package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothDevice;

/**
 * What the BLE layer (BleHandler) reports of a BLE scan.
 */
public interface iSdmCallbacksDiscoverBle {
    void onFoundDeviceBLE(BluetoothDevice device, int rssi);

    void onScanFinishedBLE();

    void onErrorDiscoverBLE(String msg);
}
