package com.garrobex.blelib;

import java.util.ArrayList;

/**
 * What the BLE library reports to its users; always called on the main thread.
 */
public interface LIBCallbacks {
    void onBLEServiceConnected();

    void onBLEServiceDisConnected();

    void RegistredInService();

    /** newState: 0 disconnected, 1 connection failed, 2 connecting, 3 connected, 4 lost, 5 disconnecting. */
    void onConnectionStatus(String address, String name, int newState);

    /** One finished GATT operation; state > 0 is its GATT error status. */
    void onResultOfCommand(String address, int state, BLECommand command);

    void onCharacteristics(String address, ArrayList<ServiceCharacteristic> characteristics);

    /** A read value or a notification; uuid is the characteristic's UUID in lowercase full form. */
    void onDataRead(String address, String uuid, byte[] data);

    void onDataWrite(String address, String uuid);

    /** code 8: GATT error. */
    void onError(String address, int code, String errorMessage);

    /** status (LIBHandler.getStatusBLENAME): 0 failed, 4 name received, 6 finished. */
    void onTruBleName(String address, int status, String bleName);

    void onBleNameBB2e(String address, int status, String bleName);

    void onBleName1862(String address, int status, String bleName);

    void onNotification(String address, int type, ArrayList<DeviceSerializable> devices);
}
