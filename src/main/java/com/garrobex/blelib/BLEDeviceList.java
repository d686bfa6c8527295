package com.garrobex.blelib;

import java.util.ArrayList;

/**
 * The service UUIDs a scanned device advertises, in lowercase full form.
 */
public class BLEDeviceList extends ArrayList<String> {
}
