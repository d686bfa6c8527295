/*
 * Opens one classic Bluetooth link as an RFCOMM socket to the serial port profile UUID and reads
 * it on its own thread, posting each state change and each chunk read to DeviceHandler's main
 * looper. write and close come from other threads, hence the volatile fields; close sets closing
 * before closing the socket, so the read that then ends reports STATE_NONE rather than
 * STATE_CONNECTION_LOST.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.siousblib.SioUSB;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One classic Bluetooth (SPP) connection: an RFCOMM socket connected and read on this thread; its
 * states and data go to the device handler on the main thread.
 */
class SppConnection extends Thread {
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;
    private final BluetoothAdapter adapter;
    private final DeviceHandler handler;
    private volatile BluetoothSocket socket;
    private volatile boolean closing;

    SppConnection(String address, BluetoothAdapter adapter, DeviceHandler handler) {
        super("SppConnection " + address);
        this.address = address;
        this.adapter = adapter;
        this.handler = handler;
    }

    @Override
    public void run() {
        InputStream in;
        try {
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            adapter.cancelDiscovery();
            // Blocks this thread until the link is up or throws; any failure here is reported once
            // as STATE_CONNECTION_FAIL and the thread ends.
            socket.connect();
            in = socket.getInputStream();
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            SdmHandler.gLogger.putt("SppConnection[%s]: %s\n", address, e.getMessage());
            handler.post(() -> handler.onSppState(address, SioUSB.STATE_CONNECTION_FAIL));
            return;
        }
        handler.post(() -> handler.onSppState(address, SioUSB.STATE_CONNECTED));
        byte[] buffer = new byte[1024];
        try {
            int n;
            // read returns -1 at end of stream, and a closed socket makes it throw, so both ways
            // reach the final state post.
            while ((n = in.read(buffer)) > 0) {
                // Copied because the next read reuses buffer before the posted runnable may have
                // run.
                byte[] data = Arrays.copyOf(buffer, n);
                handler.post(() -> handler.onReceivedData(address, null, data, data.length));
            }
        } catch (IOException e) {
            SdmHandler.gLogger.putt("SppConnection[%s]: %s\n", address, e.getMessage());
        }
        handler.post(() -> handler.onSppState(address, closing ? SioUSB.STATE_NONE : SioUSB.STATE_CONNECTION_LOST));
    }

    void write(byte[] data) {
        try {
            socket.getOutputStream().write(data);
        } catch (IOException | NullPointerException e) {
            SdmHandler.gLogger.putt("SppConnection[%s] write: %s\n", address, e.getMessage());
        }
    }

    /** Ends the connection; its end is reported as state 0. */
    void close() {
        closing = true;
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            SdmHandler.gLogger.putt("SppConnection[%s] close: %s\n", address, e.getMessage());
        }
    }
}
