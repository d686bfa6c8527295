/*
 * Runs the ML Kit Google Play services code scanner for QR, Aztec, Data Matrix and UPC-A codes.
 * Only a successful scan with a non-null raw value reaches the caller's OnBarcodeScanListener,
 * while cancellation and failure are only logged through SdmHandler.gLogger.
 */
package com.garrobex.serialdevicemanager.utilssio

import android.content.Context
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler

open class BarcodeScannerMLKit {
    open fun getBarcodeScan(context: Context, onBarcode: OnBarcodeScanListener) {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_AZTEC, Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_UPC_A)
            .enableAutoZoom()
            .build()
        val scanner: GmsBarcodeScanner = GmsBarcodeScanning.getClient(context, options)


        // startScan returns a Task right away and the listeners run later, so getBarcodeScan
        // returns before any barcode is known.
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                barcode.rawValue?.let { value ->
                    onBarcode.onBarcodeScan(value)
                }
            }
            .addOnCanceledListener {
                SdmHandler.gLogger.putt("Scanned(ML Kit Barcode scanner): Task canceled")

            }
            .addOnFailureListener { e ->
                SdmHandler.gLogger.putt("Scanned(ML Kit Barcode scanner). Error: ${e.message}")
            }
    }

    interface OnBarcodeScanListener{
        fun onBarcodeScan(barcode: String)
    }
}
