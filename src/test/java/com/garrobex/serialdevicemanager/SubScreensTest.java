/*
 * Starts the ignored-devices screen and the unpair screen with Robolectric after seeding their
 * data. Each test then selects a row, presses the choice button and checks both the list left on
 * screen and the stored state. The ignore list lives in default shared preferences, while bonded
 * devices come from the shadow Bluetooth adapter.
 */
package com.garrobex.serialdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SubScreensTest {

    @Test
    public void ignoredAddressShownAndTakenOff() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The ignore list is stored as a count under ignore_size plus one key per entry, from
        // ignore_addr_0 upward; commit writes it at once, so the activity reads both entries when
        // it starts.
        prefs.edit().putInt("ignore_size", 2).putString("ignore_addr_0", "00:11:22:33:44:55")
                .putString("ignore_addr_1", "66:77:88:99:AA:BB").commit();

        IgnoredDevicesListActivity screen = Robolectric.setupActivity(IgnoredDevicesListActivity.class);
        ListView list = screen.findViewById(R.id.choice_list);
        assertEquals(2, list.getCount());
        assertEquals("00:11:22:33:44:55", list.getItemAtPosition(0));

        // Clicking row 0 selects 00:11:22:33:44:55, and the button then removes the selected
        // entry.
        shadowOf(list).performItemClick(0);
        screen.findViewById(R.id.choice_button).performClick();

        // the one left is listed and stored compacted at index 0, in DeviceListActivity's format
        assertEquals(1, list.getCount());
        assertEquals("66:77:88:99:AA:BB", list.getItemAtPosition(0));
        // Removing index 0 of two entries leaves a size of 1, with the second address moved down
        // to ignore_addr_0.
        assertEquals(1, prefs.getInt("ignore_size", -1));
        assertEquals("66:77:88:99:AA:BB", prefs.getString("ignore_addr_0", null));
    }

    @Test
    public void bondedDeviceListedAndUnpaired() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice kept = bonded("00:11:22:33:44:55", "Kept");
        BluetoothDevice gone = bonded("66:77:88:99:AA:BB", "Scanner");
        // A LinkedHashSet keeps insertion order, which the row indexes below rely on: Kept is row
        // 0 and Scanner is row 1.
        Set<BluetoothDevice> set = new LinkedHashSet<>();
        set.add(kept);
        set.add(gone);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(set);

        UnpairActivity screen = Robolectric.setupActivity(UnpairActivity.class);
        ListView list = screen.findViewById(R.id.choice_list);
        assertEquals(2, list.getCount());
        // Each row shows the device name, a newline, then the address.
        assertEquals("Scanner\n66:77:88:99:AA:BB", list.getItemAtPosition(1));

        shadowOf(list).performItemClick(1);
        screen.findViewById(R.id.choice_button).performClick();

        // Only the selected device loses its bond; the other stays bonded and is the only one left
        // in the list.
        assertEquals(BluetoothDevice.BOND_NONE, gone.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, kept.getBondState());
        assertEquals(1, list.getCount());
        assertEquals("Kept\n00:11:22:33:44:55", list.getItemAtPosition(0));
    }

    /**
     * Builds a shadow device with the given address and name, in bond state BONDED and with
     * setCreatedBond(true).
     */
    private static BluetoothDevice bonded(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setCreatedBond(true);
        return device;
    }
}
