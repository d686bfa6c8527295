package com.garrobex.blelib;

import java.io.Serializable;

/**
 * An entry of the device list sent with LIBCallbacks.onNotification.
 */
public class DeviceSerializable implements Serializable {
}
