/*
 * Runs the SDM end to end as a Robolectric JUnit test on a simulated phone. It grants the
 * permissions, turns on LE support and the adapter, and creates a reader object on that adapter.
 * It then starts the SDM with listeners that only print, and drives DeviceListActivity to scan and
 * return the chosen address and name. After that it connects to that address, makes the reader
 * send one frame, disconnects and releases the SDM. Robolectric runs posted main-thread work only
 * when the test idles the main looper, so each step that expects callbacks is followed by an idle.
 */
package com.garrobex.serialdevicemanager.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.DeviceListActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.ble.stub.TruConnectDeviceStub;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.iSDMNotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * An example host of the SDM, run under Robolectric: it starts the SDM, opens the device picker,
 * picks the BLE reader stand-in, connects it and prints what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * This is both the address the reader object answers on and the text matched against the
     * picker's list items, so the two must stay equal.
     */
    static final String READER = "00:11:22:33:44:0A";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the phone: Bluetooth on, BLE, permissions granted
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The library's init returns an error code without LE support or with the adapter off, and
        // its connect refuses an off adapter, so both are set before the SDM starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // the scanner: a CF-RU5000 RFID reader on a TruConnect BLE module (device stand-in)
        TruConnectDeviceStub reader = new TruConnectDeviceStub(adapter, READER, "IDC-U5000 7");

        // The listeners are set before any connection, so the first packet and the first notice
        // already have a receiver.
        SdmSingleton sdm = SdmSingleton.init(app);
        sdm.setPacketListener((packet, address) -> System.out.println("data from " + address + ": "
                + new String(packet.toByteArray(), StandardCharsets.UTF_8)));
        sdm.setNotificationListener(new iSDMNotificationListener() {
            @Override public void showAlertDialog(String message) { System.out.println("dialog: " + message); }
            @Override public void showToast(String message) { System.out.println("toast: " + message); }
        });
        // The receiver prints -1 when a broadcast carries no state extra.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("connection state of " + intent.getStringExtra(SdmHandler.EXTRA_ADDRESS) + ": "
                        + intent.getIntExtra(SdmHandler.EXTRA_STATE, -1));
            }
        }, new IntentFilter(SdmHandler.ACTION_CONNECTION_STATE));

        // open the picker for a result, scan, and pick the reader from the list of new devices
        ActivityController<DeviceListActivity> picker = Robolectric.buildActivity(DeviceListActivity.class,
                new Intent(app, DeviceListActivity.class).putExtra(DeviceListActivity.EXTRA_TITLE, "Pick a scanner")).setup();
        DeviceListActivity screen = picker.get();
        screen.findViewById(R.id.button_scan).performClick();
        // Moves the looper clock two seconds, inside the library's ten-second scan period, so the
        // scan results posted to the main thread reach the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView found = screen.findViewById(R.id.new_devices);
        for (int i = 0; i < found.getCount(); i++) {
            // Only an item whose text equals READER is clicked; with no match nothing is clicked.
            if (found.getItemAtPosition(i).toString().equals(READER)) {
                found.performItemClick(null, i, i);
            }
        }
        AlertDialog bleType = (AlertDialog) ShadowAlertDialog.getLatestDialog();   // its name gives no BLE type
        // The result intent is read only after this button press and the idle that follows it.
        bleType.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(screen).getResultIntent();
        String address = result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        String name = result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME);
        System.out.println("picked: " + name + " " + address);
        // Ends the picker's lifecycle before connecting, so it is gone while the connection runs.
        picker.pause().stop().destroy();

        sdm.connect(address, name);
        // Lets the posted connection callbacks run, so the receiver above prints each state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the reader reads two tags
        byte[] frame = {'C', 'T', 0, 0x1C, 0, 0x45, 0, 1, 2, 3, 4, 5, 6, 7, 2,
                0x05, 1, 1, (byte) 0xE2, 0, 0x12, 0x34, (byte) 0xC8, 0x05, 1, 2, (byte) 0xE2, 0, 0x56, 0x78, (byte) 0xC8, 0};
        // The last byte starts at 0 and each other byte is subtracted from it with byte
        // wrap-around; if the others summed to 0x1F0, it would end at 0x10.
        for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] -= frame[i];   // bytes sum to 0
        reader.pushData(frame);
        // Each of the 50 rounds sleeps 20 ms to give that thread time, then runs what it posted to
        // the main looper, about one second in all.
        for (int i = 0; i < 50; i++) {   // the data is parsed on the device's own thread
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        sdm.disconnect(address);
        // Runs the posted disconnect reports before the SDM is released.
        shadowOf(Looper.getMainLooper()).idle();
        SdmSingleton.release();
        System.out.println("stopped");
    }
}
