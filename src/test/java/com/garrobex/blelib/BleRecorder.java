/*
 * Implements both BLE library callback interfaces for tests. Each report the tests check becomes a
 * short string in events, in arrival order, and reports the tests do not check are dropped. The
 * static phone() prepares the Robolectric environment before init: it grants the permissions, sets
 * the LE feature and enables the adapter.
 */
package com.garrobex.blelib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Test user of the BLE library: records what it reports as short strings. */
public class BleRecorder implements LIBCallbacks, LIBCallbacksScanner {
    public final List<String> events = new ArrayList<>();

    /** Bluetooth on, LE feature and permissions; returns the adapter. */
    public static BluetoothAdapter phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    @Override public void onBLEServiceConnected() { events.add("serviceConnected"); }
    @Override public void onBLEServiceDisConnected() { events.add("serviceDisconnected"); }
    @Override public void RegistredInService() { events.add("registered"); }
    /**
     * Only the new state is kept, so tests match sequences such as state:2 followed by state:3.
     */
    @Override public void onConnectionStatus(String address, String name, int newState) { events.add("state:" + newState); }
    /**
     * Only a state above 0 is recorded, so successful commands leave no trace.
     */
    @Override public void onResultOfCommand(String address, int state, BLECommand command) { if (state > 0) events.add("fail:" + command); }
    @Override public void onCharacteristics(String address, ArrayList<ServiceCharacteristic> list) { events.add("chars:" + list.size()); }
    @Override public void onDataRead(String address, String uuid, byte[] data) { }
    @Override public void onDataWrite(String address, String uuid) { }
    @Override public void onError(String address, int code, String msg) { events.add("error:" + code); }
    @Override public void onTruBleName(String address, int status, String bleName) { events.add("name:" + status + ":" + bleName); }
    @Override public void onBleNameBB2e(String address, int status, String bleName) { }
    @Override public void onBleName1862(String address, int status, String bleName) { }
    @Override public void onNotification(String address, int type, ArrayList<DeviceSerializable> devices) { }
    @Override public void onFoundBLEDevice(ScanResult result, BLEDeviceList uuids) { }
    /**
     * Only this overload is recorded. uuids appears through its toString, which the tests compare
     * with "[" + service + "]".
     */
    @Override public void onFoundBLEDevice(BluetoothDevice device, int rssi, BLEDeviceList uuids) { events.add("found:" + device.getAddress() + ":" + uuids); }
    @Override public void onScanFinished() { events.add("scanFinished"); }
    @Override public void onErrorScanner(String errorMessage) { events.add("scanError"); }
}
