package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * What the BLE library reports of a scan; always called on the main thread.
 */
public interface LIBCallbacksScanner {
    void onFoundBLEDevice(ScanResult result, BLEDeviceList uuids);

    void onFoundBLEDevice(BluetoothDevice device, int rssi, BLEDeviceList uuids);

    void onScanFinished();

    void onErrorScanner(String errorMessage);
}
