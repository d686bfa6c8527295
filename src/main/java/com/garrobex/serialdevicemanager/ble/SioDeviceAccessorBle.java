/*
 * Gives the ble package one shared accessor whose overrides only call SioDeviceAccessor, so these
 * protected SioDevice getters and setters can be called from this package, as LeDevice does with
 * getNeedBleName.
 */
package com.garrobex.serialdevicemanager.ble;

import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.SioDeviceAccessor;

/**
 * The BLE layer's access to SioDevice.
 */
class SioDeviceAccessorBle extends SioDeviceAccessor {
    /**
     * Created when the class loads; the class holds no other state.
     */
    private static final SioDeviceAccessorBle instance = new SioDeviceAccessorBle();

    static SioDeviceAccessorBle getDevice() { return instance; }

    @Override protected void setBleDevice(SioDevice d, LeDevice leDevice) { super.setBleDevice(d, leDevice); }
    @Override protected int getReadBleNameFailed(SioDevice d) { return super.getReadBleNameFailed(d); }
    @Override protected void setReadBleNameFailed(SioDevice d, int count) { super.setReadBleNameFailed(d, count); }
    @Override protected int getNeedBleName(SioDevice d) { return super.getNeedBleName(d); }
    @Override protected void setNeedBleName(SioDevice d, int need) { super.setNeedBleName(d, need); }
}
