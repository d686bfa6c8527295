package com.garrobex.blelib;

import android.content.Context;

import com.garrobex.loggerlib.Logger;

/**
 * The BLE library's connection side: connect, disconnect and the GATT operations on a connected device.
 */
public interface LIBHandlerAPI {
    void SetCallbacks(LIBCallbacks callbacks);

    void UnregisterCallbacks(LIBCallbacks callbacks);

    void setLogger(Logger logger);

    /** 0, or an SdmError code; onBLEServiceConnected and RegistredInService follow later. */
    int init(Context context);

    void deinit();

    /** 0 when connecting has started (states follow through onConnectionStatus). */
    int connect(String address, boolean bCheckDeviceExist);

    /** bFlag is not used (the SDM passes false). */
    int disconnect(String address, boolean bFlag);

    /** Pause in ms between the chunks of a write. */
    void setWriteTimeout(String address, int delayMs);

    /** Reconnect after a lost link; address "all" sets it for every device. */
    void setAutoConnect(String address, boolean bAutoConnect);

    /** Queues a read; the value comes through onDataRead. 0 when queued. */
    int readCharacteristic(String address, String uuid);

    /** Queues a write, split into chunks. 0 when queued. */
    int writeCharacteristic(String address, String uuid, byte[] data);

    /** Queues enabling or disabling the characteristic's notifications. 0 when queued. */
    int setNotification(String address, String uuid, boolean enable);
}
