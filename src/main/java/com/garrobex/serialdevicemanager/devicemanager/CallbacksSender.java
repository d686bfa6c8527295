/*
 * Receives the SDM's event calls and writes each one to the shared SdmHandler logger. Dialog and
 * toast events also go on to the host's listener when one is set, and the other events stop at the
 * log.
 */
package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Hands the SDM's events to the host: toasts and dialogs to its iSDMNotificationListener; the
 * other events are logged.
 */
public class CallbacksSender {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final CallbacksSender instance = new CallbacksSender();
    /**
     * Null until SdmHandler.setNotificationListener passes one; while it is null, dialogs and
     * toasts are only logged.
     */
    private iSDMNotificationListener notificationListener;

    public static CallbacksSender getInstance() {
        return instance;
    }

    void setNotificationListener(iSDMNotificationListener listener) {
        notificationListener = listener;
    }

    /** activityId 2 is the device list; shown 1 opened, 0 closed. */
    public void onShowActivity(int activityId, int shown) {
        SdmHandler.gLogger.putt("CallbacksSender.onShowActivity: %d %d\n", activityId, shown);
    }

    public void onDiscoverListActivity(String address, String name, int reason) {
        SdmHandler.gLogger.putt("CallbacksSender.onDiscoverListActivity: %s %s %d\n", address, name, reason);
    }

    public void onShowDialog(String message, int millis) {
        // The duration is only logged; the listener gets just the text.
        SdmHandler.gLogger.putt("CallbacksSender.onShowDialog(%d): %s\n", millis, message);
        if (notificationListener != null) notificationListener.showAlertDialog(message);
    }

    public void onScannerToast(String address, String message) {
        SdmHandler.gLogger.putt("CallbacksSender.onScannerToast[%s]: %s\n", address, message);
        // The address only goes to the log.
        if (notificationListener != null) notificationListener.showToast(message);
    }

    public void onDataStreamMonitorState(String address, int state) {
        SdmHandler.gLogger.putt("CallbacksSender.onDataStreamMonitorState[%s]: %d\n", address, state);
    }

    public void onInitIsFinished() {
        SdmHandler.gLogger.putt("CallbacksSender.onInitIsFinished\n");
    }

    public void onError(String address, int code, String message) {
        SdmHandler.gLogger.putt("CallbacksSender.onError[%s] %d: %s\n", address, code, message);
    }
}
