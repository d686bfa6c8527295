/*
 * Holds one GATT operation that LIBHandler queues per connection, with every value fixed in the
 * constructor; type decides which of data and enable matter. toString describes the operation in
 * one line.
 */
package com.garrobex.blelib;

/**
 * One queued GATT operation of the BLE library; toString() describes it.
 */
public class BLECommand {
    static final int READ = 1;
    static final int WRITE = 2;
    static final int NOTIFY = 3;
    static final int READ_NAME = 4;

    final int type;
    final String address;
    final String uuid;
    final byte[] data;      // WRITE: the chunk
    final boolean enable;   // NOTIFY: on or off

    BLECommand(int type, String address, String uuid, byte[] data, boolean enable) {
        this.type = type;
        this.address = address;
        this.uuid = uuid;
        this.data = data;
        this.enable = enable;
    }

    @Override
    public String toString() {
        switch (type) {
            case READ: return "read " + uuid + " of " + address;
            // data must be non-null for WRITE, since its length is printed.
            case WRITE: return "write " + data.length + " bytes to " + uuid + " of " + address;
            case NOTIFY: return (enable ? "enable" : "disable") + " notifications of " + uuid + " of " + address;
            // READ_NAME and any unknown type print this line.
            default: return "read BLE name of " + address;
        }
    }
}
