// Stand-in for FTDI's D2xx device class (d2xx.jar, com.ftdi.j2xx), which no registry serves.
// Only the members SioUsbDevice calls, under the one-letter names it calls them; nothing opens one.
package com.ftdi.j2xx;

/**
 * Stand-in for an open FTDI device; never open.
 */
public class FT_Device {

    private FT_Device() {
    }

    /** Is open. */
    public boolean z() {
        return false;
    }

    /** Purge (1 RX, 2 TX). */
    public void a(byte mask) {
    }

    /** Set baud rate. */
    public void a(int baudRate) {
    }

    /** Read into buffer; bytes read. */
    public int a(byte[] buffer, int length) {
        return 0;
    }

    /** Close. */
    public void a() {
    }

    /** Set latency timer. */
    public void b(byte latency) {
    }

    /** Write; bytes written. */
    public int b(byte[] buffer, int length) {
        return 0;
    }

    /** Bytes waiting in the receive queue. */
    public int h() {
        return 0;
    }

    /** Restart receiving. */
    public void B() {
    }

    /** Stop receiving. */
    public void G() {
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
