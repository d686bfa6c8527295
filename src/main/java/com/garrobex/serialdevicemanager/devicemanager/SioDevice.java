package com.garrobex.serialdevicemanager.devicemanager;

import android.hardware.usb.UsbDevice;

import com.garrobex.serialdevicemanager.ble.LeDevice;

/**
 * One device known to the SDM: a stored device or a row of the picker's lists. The SDM's packages
 * change it through their accessors (SioDeviceAccessor); toString() is the address, the key of
 * SearchableList.
 */
public class SioDevice implements Cloneable {
    String deviceName;
    String deviceAddr;
    String deviceSN;
    int deviceType;     // 1 SPP, 2 BLE, 4 USB, 5 LLRP, 11 HID, -1 unknown
    int bleType;        // index into ConstantsSdm.BlE_DEVICE_NAME, -1 unknown
    boolean active;
    int rssi;           // -1 none
    String bleName = "";
    int btDeviceType;   // BluetoothDevice.getType()
    int needBleName;
    long discoverTime;
    int numFound;
    int bleServiceType = -1;
    int deviceState;    // 0 none, 1 failed, 2 connecting, 3 connected, 4 lost, 5 disconnecting
    int userIntentState = 1; // 0: the user does not want it connected
    int countBoundFailed;
    int readBleNameFailed;
    int batteryLevel = -1;
    boolean lastConnected;
    UsbDevice usbDevice;
    LeDevice bleDevice;

    public SioDevice(String name, String addr, String sn, int deviceType, int bleType, boolean active, int rssi) {
        this.deviceName = name;
        this.deviceAddr = addr;
        this.deviceSN = sn;
        this.deviceType = deviceType;
        this.bleType = bleType;
        this.active = active;
        this.rssi = rssi;
    }

    public String getDeviceAddr() { return deviceAddr; }
    public String getDeviceName() { return deviceName; }
    public String getDeviceSN() { return deviceSN; }
    public String getBleName() { return bleName; }
    public int getDeviceState() { return deviceState; }
    public int getDeviceType() { return deviceType; }
    public int getBtDeviceType() { return btDeviceType; }
    public int getBLEtype() { return bleType; }
    public int getRSSI() { return rssi; }
    public int getNumFound() { return numFound; }
    public void IncrementNumFound() { numFound++; }
    public long getDiscoverTime() { return discoverTime; }
    public int getUserIntentState() { return userIntentState; }
    public int getCountBoundFailed() { return countBoundFailed; }
    public int getBleServiceType() { return bleServiceType; }
    public int getBatteryLevel() { return batteryLevel; }
    public UsbDevice getUsbDevice() { return usbDevice; }
    public void setUsbDevice(UsbDevice usbDevice) { this.usbDevice = usbDevice; }

    /** Text of a device type code. */
    public static String getDeviceTypeString(int type) {
        switch (type) {
            case 1: return "SPP";
            case 2: return "BLE";
            case 4: return "USB";
            case 5: return "LLRP";
            case 11: return "HID";
            default: return String.valueOf(type);
        }
    }

    @Override
    public SioDevice clone() throws CloneNotSupportedException {
        return (SioDevice) super.clone();
    }

    @Override
    public String toString() {
        return deviceAddr;
    }
}
