package com.garrobex.scanners;

/** Helpers shared by the RFID reader protocols. */
public class RfidScanner
{
    /** Upper-case hex text of the first len bytes, e.g. {0x0A, 0xFF} gives "0AFF". */
    static String arrayToString(byte[] data, int len)
    {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++)
            sb.append(String.format("%02X", data[i] & 0xff));
        return sb.toString();
    }
}
