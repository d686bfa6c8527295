package com.garrobex.serialdevicemanager.ble;

import android.content.Context;
import android.os.Handler;

import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.scanners.TruConnectScanner;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.nio.charset.StandardCharsets;

/**
 * Reads or writes a TruConnect scanner's HID mode: remote command mode, one command and its reply,
 * stream mode again; ends in exactly one iHidModeCallback call (-1 when the device does not answer).
 */
class HidModeEngine {
    /*
     * Commands, TruConnect style, sent on RX in remote command mode and ended by '\r': first
     * "set sy c h 1" (replies with headers), then the HID command:
     *   read:  "get hi m"             reply data: the mode number, e.g. "2\r\n"
     *   write: "set hi m <mode> <u>"  u = 1 with UF notes enabled, else 0; reply without data
     * Reply: [echo\r\n] "R" <code digit> <5-digit data length> "\r\n" <data>; code 0 is success.
     */
    static final int TIMEOUT_MS = 5000;
    private static final int STEP_COMMAND_MODE = 1;
    private static final int STEP_HEADER = 2;
    private static final int STEP_REPLY = 3;
    private static final int STEP_STREAM_MODE = 4;
    private static final int STEP_DONE = 5;
    private static final String ENABLE_HEADER = "set sy c h 1";

    final String address;
    private final LIBHandlerAPI ble;
    private final iHidModeCallback cb;
    private final Handler handler;
    private final StringBuilder reply = new StringBuilder();
    private String command;
    private boolean bWrite;
    private int step;
    private int result = -1;
    private boolean done;
    private final Runnable timeout = this::onTimeout;

    HidModeEngine(String address, LIBHandlerAPI ble, Context ctx, iHidModeCallback cb) {
        this.address = address;
        this.ble = ble;
        this.cb = cb;
        handler = new Handler(ctx.getMainLooper());
    }

    /** Reads the HID mode. */
    void start() {
        begin("get hi m", false);
    }

    /** Writes the HID mode. */
    void start(int mode, boolean enableUfNotes) {
        begin("set hi m " + mode + (enableUfNotes ? " 1" : " 0"), true);
    }

    private void begin(String cmd, boolean write) {
        command = cmd;
        bWrite = write;
        handler.postDelayed(timeout, TIMEOUT_MS);
        writeMode(STEP_COMMAND_MODE, TruConnectScanner.REMOTE_COMMAND_MODE);
    }

    private void writeMode(int nextStep, int mode) {
        step = nextStep;
        ble.writeCharacteristic(address, TruConnectScanner.CHARACTERISTIC_TRUCONNECT_MODE_UUID, new byte[]{(byte) mode});
    }

    /** After a reconnect of the device the session starts again (the timeout still runs). */
    void onConnected(String address) {
        if (this.address.equals(address) && !done) writeMode(STEP_COMMAND_MODE, TruConnectScanner.REMOTE_COMMAND_MODE);
    }

    void onModeByte(byte mode) {
        if (step == STEP_COMMAND_MODE && mode == TruConnectScanner.REMOTE_COMMAND_MODE) {
            send(STEP_HEADER, ENABLE_HEADER);
        } else if (step == STEP_STREAM_MODE && mode == TruConnectScanner.STREAM_MODE) {
            finish(result);
        }
    }

    private void send(int nextStep, String cmd) {
        step = nextStep;
        reply.setLength(0);
        ble.writeCharacteristic(address, TruConnectScanner.CHARACTERISTIC_TRUCONNECT_PER_RX_UUID, (cmd + "\r").getBytes(StandardCharsets.UTF_8));
    }

    void onData(byte[] data) {
        if ((step != STEP_HEADER && step != STEP_REPLY) || data == null) return;
        reply.append(new String(data, StandardCharsets.UTF_8));
        String s = reply.toString();
        int from = 0, end;
        while ((end = s.indexOf("\r\n", from)) >= 0) {
            String line = s.substring(from, end);
            if (line.matches("R\\d{6}")) {
                int len = Integer.parseInt(line.substring(2));
                if (s.length() - end - 2 < len) return;
                int code = line.charAt(1) - '0';
                String text = s.substring(end + 2, end + 2 + len).trim();
                if (step == STEP_HEADER) {
                    send(STEP_REPLY, command);
                    return;
                }
                SdmHandler.gLogger.putt("HidModeEngine[%s]: %s -> code %d [%s]\n", address, command, code, text);
                if (bWrite) {
                    result = code;
                } else if (code == 0 && text.matches("\\d+")) {
                    result = Integer.parseInt(text);
                }
                writeMode(STEP_STREAM_MODE, TruConnectScanner.STREAM_MODE);
                return;
            }
            from = end + 2;
        }
    }

    private void onTimeout() {
        SdmHandler.gLogger.putt("HidModeEngine[%s]: no answer\n", address);
        writeMode(STEP_DONE, TruConnectScanner.STREAM_MODE);
        finish(-1);
    }

    private void finish(int res) {
        if (done) return;
        done = true;
        step = STEP_DONE;
        handler.removeCallbacks(timeout);
        if (bWrite) cb.onWriteHidModeResult(address, res);
        else cb.onReadHidModeResult(address, res);
    }
}
