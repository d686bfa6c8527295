/*
 * Lists the bonded Bluetooth devices as multiple-choice rows and, when the button is pressed, asks
 * the system to remove the bond of each checked device. bondedDevices and labels are parallel
 * lists indexed like the list rows, and both shrink together when a bond removal is accepted.
 */
package com.garrobex.serialdevicemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import java.util.ArrayList;

/**
 * Unpair screen (request code 3): lists the bonded Bluetooth devices and unpairs the chosen ones.
 */
public class UnpairActivity extends MainBroadcastActivity {

    private final ArrayList<BluetoothDevice> bondedDevices = new ArrayList<>();
    private final ArrayList<String> labels = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choice_list_sdm);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.unpair_devices_sdm);

        // Bonded devices are read only with the connect permission, as in DeviceListActivity.
        BluetoothAdapter bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this);
        // Without an adapter or the permission, the list stays empty and the button has nothing to
        // act on.
        if (bluetoothAdapter != null && CheckPermissionsBluetooth.hasBluetoothConnectPermissions(this)) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                bondedDevices.add(device);
                String name = device.getName();
                // A nameless device shows its address alone.
                labels.add(name != null ? name + "\n" + device.getAddress() : device.getAddress());
            }
        }

        listView = findViewById(R.id.choice_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels);
        listView.setAdapter(adapter);

        Button button = findViewById(R.id.choice_button);
        button.setText(R.string.unpair_sdm);
        button.setOnClickListener(v -> unpairChecked());
    }

    /**
     * Unpairs through the hidden BluetoothDevice.removeBond(); a device leaves the list when the
     * request is accepted.
     */
    private void unpairChecked() {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Reverse order keeps the positions of unvisited checked rows valid in both parallel lists
        // after a removal.
        for (int i = bondedDevices.size() - 1; i >= 0; i--) {
            if (!checked.get(i)) {
                continue;
            }
            BluetoothDevice device = bondedDevices.get(i);
            try {
                // removeBond is not public API, so it is looked up by reflection. invoke returns
                // its boolean boxed, or throws if the method is missing or the call fails.
                Object ok = device.getClass().getMethod("removeBond").invoke(device);
                SdmHandler.gLogger.putt("UnpairActivity: removeBond %s: %s\n", device.getAddress(), ok);
                // Any result other than TRUE, null included, leaves the row in place.
                if (Boolean.TRUE.equals(ok)) {
                    bondedDevices.remove(i);
                    labels.remove(i);
                }
            } catch (Exception e) {
                // A failure is only logged; the device stays listed and the loop goes on to the
                // next checked row.
                SdmHandler.gLogger.putt("UnpairActivity: removeBond %s: %s\n", device.getAddress(), e.toString());
            }
        }
        // Clearing the choices stops checks from landing on rows shifted into removed positions.
        listView.clearChoices();
        adapter.notifyDataSetChanged();
    }
}
