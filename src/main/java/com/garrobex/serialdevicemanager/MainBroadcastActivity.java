package com.garrobex.serialdevicemanager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the SDM screens.
 */
public class MainBroadcastActivity extends AppCompatActivity {
}
