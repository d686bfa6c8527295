package com.garrobex.loggerlib;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The log every part of the SDM writes to: printf-style text and hex dumps, sent to android.util.Log.
 */
public class Logger {
    private static final String TAG = "SDM";

    public Logger() {
    }

    /**
     * Logs the text made from the format and its arguments. Callers sometimes pass ready-made text
     * as the format, or arguments that don't fit it: then the text is logged as given.
     */
    public void putt(String fmt, Object... args) {
        String text;
        try {
            text = (args == null || args.length == 0) ? fmt : String.format(fmt, args);
        } catch (IllegalFormatException e) {
            text = fmt;
        }
        Log.d(TAG, String.valueOf(text).trim());
    }

    public void putHex(byte[] data) {
        putHex(data, -1);
    }

    /** Hex dump of the first len bytes; -1 dumps the whole array. */
    public void putHex(byte[] data, int len) {
        if (data == null) {
            Log.d(TAG, "null");
            return;
        }
        int count = (len < 0 || len > data.length) ? data.length : len;
        StringBuilder sb = new StringBuilder(count * 3);
        for (int i = 0; i < count; i++) {
            sb.append(String.format("%02X ", data[i]));
        }
        Log.d(TAG, sb.toString().trim());
    }
}
