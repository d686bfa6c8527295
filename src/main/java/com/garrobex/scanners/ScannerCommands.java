package com.garrobex.scanners;

/** What the host asks of a device's scanner protocol. */
public interface ScannerCommands
{
    void startConfig();

    void releaseResource();

    /** Queues bytes received from the device. */
    void attach(ByteArrayBuffer buffer);

    /** Queues a TruConnect mode packet: the mode characteristic's UUID text, then its value. */
    void attach_with_characteristic(ByteArrayBuffer buffer);

    /** Hands what is queued to the scanner; does nothing when nothing is queued. */
    void parse();
}
