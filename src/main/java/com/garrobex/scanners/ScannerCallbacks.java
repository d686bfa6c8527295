package com.garrobex.scanners;

/** What a scanner reports to its host. */
public interface ScannerCallbacks
{
    /**
     * A message with the device address as id: 12 toast (String), 103 bytes to write (byte[]), 115 data
     * read (byte[]), 180 set TruConnect mode m1 (1 command, 0 stream), 181 read TruConnect mode.
     */
    void SendMessage(String id, int cmd, int m1, int m2, Object data);

    void MgapPushVariable(String var, String tag, String val);
}
