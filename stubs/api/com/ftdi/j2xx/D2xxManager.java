// Stand-in for FTDI's D2xx driver library (d2xx.jar, com.ftdi.j2xx), which no registry serves.
// Only the members SioUsbDevice calls; there is no FTDI driver here, so getInstance always throws.
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * Stand-in for the FTDI D2xx device manager.
 */
public class D2xxManager {

    /**
     * Stand-in for the D2xx error.
     */
    public static class D2xxException extends IOException {
        public D2xxException(String message) {
            super(message);
        }
    }

    private D2xxManager() {
    }

    public static D2xxManager getInstance(Context context) throws D2xxException {
        throw new D2xxException("FTDI D2xx library not present");
    }

    public boolean setVIDPID(int vendorId, int productId) {
        return false;
    }

    public int createDeviceInfoList(Context context) {
        return 0;
    }

    public FT_Device openByUsbDevice(Context context, UsbDevice device) {
        return null;
    }

    public FT_Device openByIndex(Context context, int index) {
        return null;
    }
}
