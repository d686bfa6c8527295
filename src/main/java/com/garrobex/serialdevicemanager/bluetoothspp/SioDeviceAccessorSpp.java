/*
 * Gives the bluetoothspp package one shared accessor whose overrides only call SioDeviceAccessor,
 * so DeviceHandler can get a device's LeDevice and store its battery level through these protected
 * methods.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.SioDeviceAccessor;

/**
 * The device handler's access to SioDevice.
 */
class SioDeviceAccessorSpp extends SioDeviceAccessor {
    private static final SioDeviceAccessorSpp instance = new SioDeviceAccessorSpp();

    static SioDeviceAccessorSpp getDevice() { return instance; }

    @Override protected LeDevice getBleDevice(SioDevice d) { return super.getBleDevice(d); }
    @Override protected void setBatteryLevel(SioDevice d, int level) { super.setBatteryLevel(d, level); }
}
