package com.garrobex.serialdevicemanager.ble;

import android.os.Handler;
import android.os.Looper;

import com.garrobex.blelib.BLEHandlerSingleton;
import com.garrobex.blelib.ServiceCharacteristic;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.TruConnectScanner;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One connected BLE device: its profile, notifications, data both ways, TruConnect mode and battery,
 * through the BLE library. toString() is the address.
 */
public class LeDevice {
    /** What a LeDevice hands to its owner (BleHandler). */
    public interface iLeDevice {
        void sendBleData(String address, String uuid, byte[] data, int len);

        void startFirstCommand(String address, int mSec, boolean bReadTruBleName);

        void sendBatteryLevel(String address, int level);
    }

    static final String TRUCONNECT_SERVICE = "175f8f23-a570-49bd-9627-815a6a27de2a";
    static final String TRUCONNECT_TX = "cacc07ff-ffff-4c48-8fae-a9ef71b75e26";
    static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    static final int SERVICE_OTHER = 0;    // BLE service type of a device without the TruConnect service

    private final String address;
    private final iLeDevice cb;
    private final BLEHandlerSingleton ble = BLEHandlerSingleton.getInstance();
    private int bleServiceType = SERVICE_OTHER;
    private boolean hasBattery;

    public LeDevice(String address, iLeDevice cb) {
        this.address = address;
        this.cb = cb;
    }

    public int getBleServiceType() {
        return bleServiceType;
    }

    /** Works out the profile, enables TX and mode notifications, then starts the session. */
    public void onCharacteristics(ArrayList<ServiceCharacteristic> characteristics) {
        boolean tx = false, mode = false;
        for (ServiceCharacteristic sc : characteristics) {
            if (TRUCONNECT_SERVICE.equals(sc.getServiceUuid())) bleServiceType = ScannerHandler.BLE_SERVICE_TRUCONNECT;
            String uuid = sc.getCharacteristicUuid();
            if (TRUCONNECT_TX.equals(uuid)) tx = true;
            if (TruConnectScanner.CHARACTERISTIC_TRUCONNECT_MODE_UUID.equals(uuid)) mode = true;
            if (BATTERY_LEVEL.equals(uuid)) hasBattery = true;
        }
        SdmHandler.gLogger.putt("LeDevice.onCharacteristics[%s]: %d, service type %d\n", address, characteristics.size(), bleServiceType);
        if (tx) ble.setNotification(address, TRUCONNECT_TX, true);
        if (mode) ble.setNotification(address, TruConnectScanner.CHARACTERISTIC_TRUCONNECT_MODE_UUID, true);

        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        if (dev != null && SioDeviceAccessorBle.getDevice().getNeedBleName(dev) > 0 && bleServiceType == ScannerHandler.BLE_SERVICE_TRUCONNECT) {
            // BleHandler starts the first command when the name read has finished (status 6).
            ble.getTruBleName(address);
        } else {
            // Posted, so BleHandler stores the service type before the first command starts.
            new Handler(Looper.getMainLooper()).post(() -> cb.startFirstCommand(address, 100, false));
        }
    }

    public void onDataRead(String uuid, byte[] data) {
        if (BATTERY_LEVEL.equals(uuid)) {
            cb.sendBatteryLevel(address, data[0] & 0xFF);
        } else {
            cb.sendBleData(address, uuid, data, data.length);
        }
    }

    /** m = 1: remote command mode; m = 0: stream mode. */
    public void writeMode(int m) {
        SdmHandler.gLogger.putt("LeDevice.writeMode[%s]: %d\n", address, m);
        ble.writeCharacteristic(address, TruConnectScanner.CHARACTERISTIC_TRUCONNECT_MODE_UUID, new byte[]{(byte) (m == 1 ? TruConnectScanner.REMOTE_COMMAND_MODE : TruConnectScanner.STREAM_MODE)});
    }

    /** The mode comes back through onDataRead as mode-characteristic data. */
    public void readMode() {
        ble.readCharacteristic(address, TruConnectScanner.CHARACTERISTIC_TRUCONNECT_MODE_UUID);
    }

    /** Writes the text to RX; the library splits it into chunks paced by setWriteTimeout. */
    public void writeData(String s) {
        ble.writeCharacteristic(address, TruConnectScanner.CHARACTERISTIC_TRUCONNECT_PER_RX_UUID, s.getBytes(StandardCharsets.UTF_8));
    }

    public void ReadBatteryLevel() {
        if (hasBattery) ble.readCharacteristic(address, BATTERY_LEVEL);
    }

    @Override
    public String toString() {
        return address;
    }
}
