// Stand-in for FTDI's D2xx device class (d2xx.jar, com.ftdi.j2xx), which no registry serves.
// Only the members SioUsbDevice calls; nothing opens one.
package com.ftdi.j2xx;

/**
 * Stand-in for an open FTDI device; never open.
 */
public class FT_Device {

    private FT_Device() {
    }

    public boolean isOpen() {
        return false;
    }

    /** Purge (1 RX, 2 TX). */
    public void purge(byte mask) {
    }

    public void setBaudRate(int baudRate) {
    }

    /** Read into buffer; bytes read. */
    public int read(byte[] buffer, int length) {
        return 0;
    }

    public void close() {
    }

    public void setLatencyTimer(byte latency) {
    }

    /** Write; bytes written. */
    public int write(byte[] buffer, int length) {
        return 0;
    }

    /** Bytes waiting in the receive queue. */
    public int getQueueStatus() {
        return 0;
    }

    /** Restart receiving. */
    public void restartInTask() {
    }

    /** Stop receiving. */
    public void stopInTask() {
    }

    /** Called right after opening. */
    public void A() {
    }

    public void setBitMode(byte mask, byte mode) {
    }

    public void setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
    }

    public void setFlowControl(short flowControl, byte xon, byte xoff) {
    }
}
