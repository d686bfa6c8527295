/*
 * Gives one shared LIBHandler instance, made on the first getInstance call; the lock makes
 * concurrent first calls share it.
 */
package com.garrobex.blelib;

/**
 * The process-wide BLE library object.
 */
public class BLEHandlerSingleton extends LIBHandler {
    private static BLEHandlerSingleton instance;

    private BLEHandlerSingleton() {
    }

    public static synchronized BLEHandlerSingleton getInstance() {
        if (instance == null) instance = new BLEHandlerSingleton();
        return instance;
    }
}
