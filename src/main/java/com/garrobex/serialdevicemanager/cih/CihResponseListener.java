package com.garrobex.serialdevicemanager.cih;

/** Receives the outcome of a cloud request, tagged with the request's code. */
public interface CihResponseListener {
    void onResponse(int requestCode, boolean success, String status);

    void onErrorResponse(int requestCode, String message);
}
