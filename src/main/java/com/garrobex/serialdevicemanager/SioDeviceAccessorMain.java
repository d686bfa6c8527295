/*
 * Gives the device picker's package access to SioDeviceAccessor's protected getters and setters
 * through one shared instance.
 */
package com.garrobex.serialdevicemanager;

import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.SioDeviceAccessor;

/**
 * The device picker's access to SioDevice (memory only; DeviceListSingleton stores).
 */
class SioDeviceAccessorMain extends SioDeviceAccessor {
    /**
     * Created when the class loads and handed out by getDevice.
     */
    private static final SioDeviceAccessorMain instance = new SioDeviceAccessorMain();

    static SioDeviceAccessorMain getDevice() { return instance; }

    /**
     * Each override only calls super. Overriding a protected method in this package lets the
     * classes of this package call it, which they could not do through the base class in
     * devicemanager.
     */
    @Override protected boolean getActive(SioDevice d) { return super.getActive(d); }
    @Override protected void setActive(SioDevice d, boolean active) { super.setActive(d, active); }
    @Override protected void setBtDeviceType(SioDevice d, int type) { super.setBtDeviceType(d, type); }
    @Override protected void setDeviceSN(SioDevice d, String sn) { super.setDeviceSN(d, sn); }
    @Override protected int getNeedBleName(SioDevice d) { return super.getNeedBleName(d); }
    @Override protected void setNeedBleName(SioDevice d, int need) { super.setNeedBleName(d, need); }
    @Override protected void setBLEtype(SioDevice d, int type) { super.setBLEtype(d, type); }
    @Override protected void setBleName(SioDevice d, String name) { super.setBleName(d, name); }
    @Override protected void setDiscoverTime(SioDevice d, long time) { super.setDiscoverTime(d, time); }
    @Override protected void setRSSI(SioDevice d, int rssi) { super.setRSSI(d, rssi); }
    @Override protected void setDeviceType(SioDevice d, int type) { super.setDeviceType(d, type); }
    @Override protected void setDeviceName(SioDevice d, String name) { super.setDeviceName(d, name); }
}
