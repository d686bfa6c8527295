package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;

/**
 * The process-wide SDM: the host makes it once with init(context) and gets it back with
 * getInstance().
 */
public class SdmSingleton extends SdmHandler {
    private static SdmSingleton instance;

    private SdmSingleton(Context context) {
        super(context);
    }

    /** Makes the SDM (once) and starts auto-reconnect; later calls return the same SDM. */
    public static synchronized SdmSingleton init(Context context) {
        if (instance == null) {
            instance = new SdmSingleton(context);
            instance.startAutoReconnect();
        }
        return instance;
    }

    /** The SDM, or null before init. */
    public static SdmSingleton getInstance() {
        return instance;
    }

    /** Stops the SDM: discovery, auto-reconnect, the BLE and USB layers and its receivers. */
    public static synchronized void release() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }
}
