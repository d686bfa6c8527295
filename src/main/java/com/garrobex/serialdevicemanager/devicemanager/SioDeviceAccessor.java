/*
 * Gives packages outside devicemanager a way to read and write SioDevice fields that are
 * package-private. The methods are protected, so only subclasses of SioDeviceAccessor can call
 * them. Each call acts directly on the SioDevice passed in, so every holder of that object sees
 * the change.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import com.garrobex.serialdevicemanager.ble.LeDevice;

/**
 * The way the SDM's other packages change a SioDevice: each package's accessor extends this
 * class and opens only the members that package uses.
 */
public class SioDeviceAccessor {
    protected boolean getActive(SioDevice d) { return d.active; }
    protected void setActive(SioDevice d, boolean active) { d.active = active; }
    protected void setBtDeviceType(SioDevice d, int type) { d.btDeviceType = type; }
    protected void setDeviceSN(SioDevice d, String sn) { d.deviceSN = sn; }
    protected int getNeedBleName(SioDevice d) { return d.needBleName; }
    protected void setNeedBleName(SioDevice d, int need) { d.needBleName = need; }
    protected void setBLEtype(SioDevice d, int type) { d.bleType = type; }
    /**
     * Null becomes the empty string; since bleName also starts as "", getBleName keeps returning a
     * non-null name after any set made here.
     */
    protected void setBleName(SioDevice d, String name) { d.bleName = (name != null) ? name : ""; }
    protected void setDiscoverTime(SioDevice d, long time) { d.discoverTime = time; }
    protected void setRSSI(SioDevice d, int rssi) { d.rssi = rssi; }
    protected void setDeviceType(SioDevice d, int type) { d.deviceType = type; }
    protected void setDeviceName(SioDevice d, String name) { d.deviceName = name; }
    protected void setBleDevice(SioDevice d, LeDevice leDevice) { d.bleDevice = leDevice; }
    protected LeDevice getBleDevice(SioDevice d) { return d.bleDevice; }
    /**
     * The one accessor that accepts a null device, answering 0; the others dereference d.
     */
    protected int getReadBleNameFailed(SioDevice d) { return (d != null) ? d.readBleNameFailed : 0; }
    protected void setReadBleNameFailed(SioDevice d, int count) { d.readBleNameFailed = count; }
    protected void setBatteryLevel(SioDevice d, int level) { d.batteryLevel = level; }
}
