package com.garrobex.blelib;

/**
 * The BLE library's scanner side.
 */
public interface LIBHandlerAPIscanner {
    void SetCallbacksScanner(LIBCallbacksScanner callbacks);

    void UnregisterCallbacksScanner(LIBCallbacksScanner callbacks);

    /** 0 when started; the scan ends itself after its period with onScanFinished. */
    int startScan();

    /** Stops the scan without onScanFinished. */
    void stopScan();
}
