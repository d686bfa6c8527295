package com.garrobex.serialdevicemanager.utilssio;

/**
 * One runtime permission that CheckPermissionsBluetooth asks for: its request code, its name, the
 * rationale shown to the user and how often the rationale was shown.
 */
class TPermission {
    int iREQUEST_CODE;
    String mPermission;
    String sMessage;
    int iCntRequests = 0;

    TPermission(int requestCode, String permission, String message) {
        iREQUEST_CODE = requestCode;
        mPermission = permission;
        sMessage = message;
    }
}
