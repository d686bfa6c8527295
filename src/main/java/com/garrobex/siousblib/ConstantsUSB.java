/*
 * Shared constants: the action of the USB permission broadcast and the codes of messages sent to
 * the Handler.
 */
package com.garrobex.siousblib;

public class ConstantsUSB {
    public static final String ACTION_USB_PERMISSION = "com.garrobex.siousblib.USB_PERMISSION";
    public static final int MSG_CONNECTION_STATUS = 113;
    public static final int MSG_RECEIVE_DATA = 112;
}
