package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothDevice;

/**
 * What a discovery pass started by SdmHandler.startDiscoverBluetooth reports.
 */
public interface iSdmCallbackDiscoverBluetooth {
    void onFoundBluetoothDevice(BluetoothDevice device, int rssi);

    void onErrorBluetoothDiscover(String reason);

    /** The pass started with this mode has ended. */
    void onScanBluetoothFinished(int mode);
}
