package com.garrobex.serialdevicemanager.devicemanager;

/**
 * The host's listener for the SDM's toasts and dialogs (registered with
 * SdmHandler.setNotificationListener).
 */
public interface iSDMNotificationListener {
    void showAlertDialog(String message);

    void showToast(String message);
}
