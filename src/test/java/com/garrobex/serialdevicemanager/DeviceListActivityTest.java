/*
 * Drives DeviceListActivity under Robolectric with SdmSingleton started. Each test seeds stored
 * devices, bonded devices, BLE scan results and a USB device through shadows, then open() builds
 * the screen. rows() reads the laid-out lists as "name|kind|address|RSSI" strings, and the tests
 * check those strings along with results, dialogs, toasts and preferences. The main looper only
 * runs queued work when asked, so each action is followed by idle(), and idleFor() advances the
 * clock through the timed scan passes. The device list singleton, default preferences and adapter
 * shadow are shared by the test and the screen.
 */
package com.garrobex.serialdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.siousblib.SioUSB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** The device picker's jobs, with the SDM started and the screen opened for a result as a host does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp") // tall enough for every row to be laid out
public class DeviceListActivityTest {
    /**
     * STORED and OTHER are put into the stored device list; BONDED is made a paired device.
     */
    private static final String STORED = "00:00:00:00:00:09", OTHER = "00:00:00:00:00:08", BONDED = "00:00:00:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen reads and writes these same preferences; the tests check its ignore and filter
     * keys here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private BluetoothAdapter adapter;
    /**
     * Kept so that open() and tearDown() can destroy the previous screen before the next one is
     * built.
     */
    private ActivityController<DeviceListActivity> ctl;
    private DeviceListActivity a;

    @Before
    public void setUp() {
        // Granted up front so the screen scans and reads bonded devices without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Enabled by default; bluetoothTurnedOnAtTheRequest switches it off before opening.
        shadowOf(adapter).setEnabled(true);
        ReflectionHelpers.setStaticField(SioUSB.class, "instance", null); // it keeps the first test's context
        SdmSingleton.init(app);
    }

    @After
    public void tearDown() {
        // The screen is destroyed before the SDM is released, so nothing outlives the SDM.
        if (ctl != null) ctl.pause().stop().destroy();
        SdmSingleton.release();
    }

    @Test
    public void opensWithListsCountsAndTitle_keepsThemOnRotation_closesCanceled() {
        store("Stored", STORED, true);
        bonded(bt(BONDED, "Bonded", 1, -1), bt("00:00:00:00:00:02", "Ignored", 1, -1));
        // The ignore list lives in preferences as a count plus indexed addresses, so the second
        // bonded device is hidden and counted.
        prefs.edit().putInt("ignore_size", 1).putString("ignore_addr_0", "00:00:00:00:00:02").commit();

        open(new Intent().putExtra("reason", 0).putExtra("title", "Pick one").putExtra("bluesnap_remote_address", BONDED));
        // The stored device comes before the bonded one, and the ignored bonded device has no row.
        assertEquals(Arrays.asList("Stored|SPP|" + STORED + "|", "Bonded|SPP|" + BONDED + "|"), rows(R.id.paired_devices));
        assertEquals(Color.BLUE, nameColor(R.id.paired_devices, 1)); // the remote BlueSnap
        assertEquals("Paired devices [2]", text(R.id.title_paired_devices));
        assertEquals("Ignored devices: 1", text(R.id.ignored_devices));
        // A canceled result carrying the host's reason is already set at opening, before any pick.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("reason", -1));

        ((CheckBox) a.findViewById(R.id.chBoxScanAll)).setChecked(true);
        Configuration c = new Configuration(a.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating recreates the screen. The assertions below show that the scan, the checkbox and
        // the count survive it.
        ctl.configurationChange(c); // while the scan started at opening runs
        idle();
        assertScanning(true);
        assertEquals("Scanning for BLE devices…", a.getTitle().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.chBoxScanAll)).isChecked());
        assertEquals("Paired devices [2]", text(R.id.title_paired_devices));
        // Stopping the scan restores the host's title because a reason was given.
        click(R.id.button_scan); // stopped: the host's title comes back
        assertScanning(false);
        assertEquals("Pick one", a.getTitle().toString());

        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        open(new Intent().putExtra("title", "Pick one")); // no reason: the title extra is not used; up closes
        click(R.id.button_scan);
        assertEquals("Select a device", a.getTitle().toString());
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    @Test
    public void scanFindsBluetoothBleAndUsbDevices_passesRestartUntilStopped() throws InterruptedException {
        bonded(bt(BONDED, "Bonded", 1, -1));
        usb();
        // The USB row name is built from the PID and VID that usb() sets. Its address is the
        // device path, and it shows no RSSI.
        String usbRow = "PID:0xEA60\nVID:0x10C4|USB|/dev/bus/usb/001/002|";

        open(new Intent()); // a BLE pass starts at once; attached USB devices are listed
        assertScanning(true);
        assertEquals("Scanning for BLE devices…", a.getTitle().toString());
        assertEquals(List.of(usbRow), rows(R.id.new_devices));

        // Runs the timeout directly instead of waiting 15 s.
        a.noDevicesTask.run(); // its 15 s are up with nothing found
        idle();
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No devices found", shadowOf(none).getTitle());
        press(none, DialogInterface.BUTTON_POSITIVE); // "Enable" ticks scan-all
        assertTrue(((CheckBox) a.findViewById(R.id.chBoxScanAll)).isChecked());

        // the BLE pass ends after 10 s; with scan-all the next pass is classic
        ble(bt("00:00:00:00:00:21", "SUH-0001", 2, -1), -60);
        // The first BLE pass already started, so SUH is only found by a later one. Advancing 11 s
        // ends the pass, and with scan-all ticked classic discovery runs next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertScanning(true);
        assertFalse(SdmSingleton.getInstance().isScanningBLE());
        assertTrue(adapter.isDiscovering());
        // A device of the keyboard class found by discovery lands in the new-devices list as HID.
        found(bt("00:00:00:00:00:31", "Keyb", 1, BluetoothClass.Device.PERIPHERAL_KEYBOARD), -70);
        BluetoothDevice paired = adapter.getRemoteDevice(BONDED);
        shadowOf(paired).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        shadowOf(paired).setName("Bonded-LE");
        // The bonded device's row is updated in place to BLE with its RSSI rather than added to
        // new devices.
        found(paired, -50);
        assertEquals(List.of("Bonded-LE|BLE|" + BONDED + "|RSSI: -50 dB"), rows(R.id.paired_devices));
        assertEquals(Color.GREEN, nameColor(R.id.paired_devices, 0));

        // the classic pass ends: a BLE pass follows and finds the BLE device
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Finishing discovery starts a BLE pass, which now reports SUH.
        idle();
        assertTrue(SdmSingleton.getInstance().isScanningBLE());
        assertEquals(Arrays.asList(usbRow, "Keyb|HID|00:00:00:00:00:31|RSSI: -70 dB",
                "SUH-0001|BLE|00:00:00:00:00:21|RSSI: -60 dB"), rows(R.id.new_devices)); // USB listed once
        assertEquals(Color.GREEN, nameColor(R.id.new_devices, 2));

        click(R.id.button_scan);
        assertScanning(false);
        assertFalse(SdmSingleton.getInstance().isScanningBluetooth());
        assertEquals("Select a device", a.getTitle().toString());
        // The observer is registered only after stopping, so it counts only redraws that happen
        // later.
        int[] redraws = {0}; // no refresh timer of an earlier pass runs on
        ((ListView) a.findViewById(R.id.new_devices)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { redraws[0]++; }
        });
        // Real time passes here because the refresh timer is checked against wall-clock time, not
        // only the looper's clock.
        Thread.sleep(1500);
        idle();
        assertEquals(0, redraws[0]);
    }

    @Test
    public void bluetoothTurnedOnAtTheRequest_listsBondedDevicesAndScans() {
        // With the adapter off at opening, no bonded devices can be listed.
        shadowOf(adapter).setEnabled(false);
        open(new Intent());
        assertEquals(List.of(), rows(R.id.paired_devices));
        shadowOf(adapter).setEnabled(true); // the bonded devices can be read now
        bonded(bt(BONDED, "Bonded", 1, -1));
        // A successful enable request makes the screen reload the bonded devices and start
        // scanning.
        shadowOf(a).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of("Bonded|SPP|" + BONDED + "|"), rows(R.id.paired_devices));
        assertScanning(true);
    }

    @Test
    public void pickedDeviceIsStoredAndReturned_perKind() {
        store("Stored", STORED, true);
        store("Old", OTHER, false);
        bonded(bt(BONDED, "Bonded", 1, -1));
        ble(bt("00:00:00:00:00:21", "SUH-0001", 2, -1), -60);
        ble(bt("00:00:00:00:00:22", "Gizmo", 2, -1), -61);
        ble(bt("00:00:00:00:00:31", "Keyb", 2, BluetoothClass.Device.PERIPHERAL_KEYBOARD), -62);
        UsbDevice usb = usb();
        DeviceListSingleton stored = DeviceListSingleton.getInstance();

        // Each pick opens a fresh screen, so every result below comes from its own instance.
        pick(R.id.paired_devices, "Stored"); // active: returned at once
        assertEquals("Device is already in the list", ShadowToast.getTextOfLatestToast());
        assertResult(STORED, "Stored", -1);

        pick(R.id.paired_devices, "Bonded"); // registered
        assertResult(BONDED, "Bonded", -1);
        assertTrue(stored.isDeviceActive(BONDED));
        // The picked bonded device is stored as active with device type 1.
        assertEquals(1, stored.getDevice(BONDED).getDeviceType());

        pick(R.id.paired_devices, "Old"); // updated
        assertResult(OTHER, "Old", -1);
        assertTrue(stored.isDeviceActive(OTHER));

        pick(R.id.new_devices, "SUH-0001"); // BLE type from the name
        assertResult("00:00:00:00:00:21", "SUH-0001", -1);
        // The name alone decides the BLE type, so no type dialog is shown.
        assertEquals(0, stored.getDevice("00:00:00:00:00:21").getBLEtype());

        // With reason 2 the address is returned but nothing is stored.
        pick(new Intent().putExtra("reason", 2), R.id.new_devices, "Gizmo"); // the address only, nothing stored
        assertResult("00:00:00:00:00:22", "Gizmo", 2);
        assertNull(stored.getDevice("00:00:00:00:00:22"));

        pick(R.id.new_devices, "Gizmo"); // BLE type chosen
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select the type of BLE device", shadowOf(choice).getTitle());
        // Choosing list item 3 makes the stored BLE type 3.
        shadowOf(choice.getListView()).performItemClick(3);
        press(choice, DialogInterface.BUTTON_POSITIVE);
        assertResult("00:00:00:00:00:22", "Gizmo", -1);
        assertEquals(3, stored.getDevice("00:00:00:00:00:22").getBLEtype());

        pick(R.id.new_devices, "PID:0xEA60\nVID:0x10C4"); // USB type chosen; it names the device
        choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select the type of USB device", shadowOf(choice).getTitle());
        shadowOf(choice.getListView()).performItemClick(1);
        press(choice, DialogInterface.BUTTON_POSITIVE);
        // The chosen USB type supplies the returned name. The stored entry keeps the PID/VID label
        // as its BLE name, keyed by the device path.
        assertResult(usb.getDeviceName(), "Scanfob-Scanner", -1);
        assertEquals("PID:0xEA60\nVID:0x10C4", stored.getDevice(usb.getDeviceName()).getBleName());

        pick(R.id.new_devices, "Keyb"); // keyboard class: HID dialog, no result
        assertEquals("Keyb is in HID mode. Please change its Bluetooth mode to connect to it.", ShadowToast.getTextOfLatestToast());
        android.app.Dialog hid = ShadowDialog.getLatestDialog();
        assertTrue(hid.isShowing());
        assertTrue(((TextView) hid.findViewById(android.R.id.message)).getText().toString().startsWith("Keyb is in HID (keyboard) mode."));
        // A keyboard-class device produces no result, and the screen stays open.
        assertFalse(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void filterHidesKindsCountsThemOnTheBadgeAndKeepsTheChoice() {
        ble(bt("00:00:00:00:00:21", "SUH-0001", 2, -1), -60);
        ble(bt("00:00:00:00:00:23", "SNF-0002", 2, -1), -61);
        String snf = "SNF-0002|BLE|00:00:00:00:00:23|RSSI: -61 dB";
        open(new Intent());
        assertEquals(2, rows(R.id.new_devices).size());
        assertFilter(R.drawable.ic_filter_off, null);

        filterAction().performClick();
        idle();
        AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device type filter", shadowOf(kinds).getTitle());
        // The filter dialog lists 47 device kinds.
        assertEquals(47, kinds.getListView().getCount());
        // Unchecking item 0 leaves SUH out of the list.
        shadowOf(kinds.getListView()).performItemClick(0); // SUH left out
        press(kinds, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(snf), rows(R.id.new_devices));
        // An active filter switches the icon, and the badge stays hidden until a pass finds
        // something to hide.
        assertFilter(R.drawable.ic_filter, null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // next pass finds SUH again
        assertEquals(List.of(snf), rows(R.id.new_devices));
        // The next pass finds SUH again; it stays hidden and the badge counts it.
        assertFilter(R.drawable.ic_filter, "1");

        // The filter switch and each kind's choice are saved in preferences, so a new screen
        // applies them.
        open(new Intent()); // the choice is kept
        assertTrue(prefs.getBoolean("enable_device_filter", false));
        assertFalse(prefs.getBoolean("filter_item0", true));
        assertEquals(List.of(snf), rows(R.id.new_devices));
        assertFilter(R.drawable.ic_filter, "1");

        // Tapping the action while the filter is on turns it off with no dialog, and the badge
        // goes away.
        filterAction().performClick(); // off
        idle();
        assertFilter(R.drawable.ic_filter_off, null);
        filterAction().performClick(); // on again, with the default kinds
        idle();
        // Dismissing with the negative button still lets both devices show after the next pass.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(2, rows(R.id.new_devices).size());
    }

    @Test
    public void contextMenuIgnoresAndForgets_subScreenResultsReloadTheList() {
        store("Stored", STORED, true);
        store("Other", OTHER, true);
        bonded(bt(BONDED, "Bonded", 1, -1));
        ble(bt(STORED, "Stored", 1, -1), -60);
        open(new Intent());
        // The stored device found by the BLE scan gets its RSSI; the paired list order is Stored,
        // Other, Bonded.
        assertEquals(Arrays.asList("Stored|SPP|" + STORED + "|RSSI: -60 dB", "Other|SPP|" + OTHER + "|",
                "Bonded|SPP|" + BONDED + "|"), rows(R.id.paired_devices));

        // Context item 0 adds the row's device to the ignore list in preferences.
        contextItem(0, 0); // add to ignore list
        assertEquals(1, prefs.getInt("ignore_size", 0));
        assertEquals(STORED, prefs.getString("ignore_addr_0", null));
        assertEquals(Arrays.asList("Other|SPP|" + OTHER + "|", "Bonded|SPP|" + BONDED + "|"), rows(R.id.paired_devices));
        assertEquals("Ignored devices: 1", text(R.id.ignored_devices));

        click(R.id.ignored_devices); // the ignore list screen takes it off
        // The ignore list screen is started with request code 4; its result makes this screen
        // reload the list.
        Intent sub = started(4, IgnoredDevicesListActivity.class);
        IgnoredDevicesListActivity ignored = Robolectric.buildActivity(IgnoredDevicesListActivity.class, sub).setup().get();
        shadowOf((ListView) ignored.findViewById(R.id.choice_list)).performItemClick(0);
        ignored.findViewById(R.id.choice_button).performClick();
        shadowOf(a).receiveResult(sub, Activity.RESULT_OK, null);
        idle();
        assertEquals(3, rows(R.id.paired_devices).size());
        assertEquals("Ignored devices: 0", text(R.id.ignored_devices));

        DeviceListSingleton stored = DeviceListSingleton.getInstance();
        SdmSingleton.getInstance().onConnectionState(OTHER, 3); // connected: not forgotten
        // The row is looked up by text because rows can move. Item 2 is forget, which is refused
        // while the device is connected.
        contextItem(rows(R.id.paired_devices).indexOf("Other|SPP|" + OTHER + "|"), 2);
        assertEquals("Please disconnect the device to remove it from the list", ShadowToast.getTextOfLatestToast());
        assertTrue(stored.getDevice(OTHER) != null);
        SdmSingleton.getInstance().onConnectionState(OTHER, 0);
        contextItem(rows(R.id.paired_devices).indexOf("Other|SPP|" + OTHER + "|"), 2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Forget this device: Other (" + OTHER + ")?", shadowOf(confirm).getMessage());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertNull(stored.getDevice(OTHER));
        // The paired count in the title follows the removal.
        assertEquals(2, rows(R.id.paired_devices).size());
        assertEquals("Paired devices [2]", text(R.id.title_paired_devices));

        assertTrue(shadowOf(a).clickMenuItem(R.id.unpair_devices)); // unpaired there, reloaded here
        sub = started(3, UnpairActivity.class);
        // Clearing the bonded set stands in for the unpairing done in the other screen, so only
        // the stored device remains after the reload.
        bonded();
        shadowOf(a).receiveResult(sub, Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of("Stored|SPP|" + STORED + "|RSSI: -60 dB"), rows(R.id.paired_devices));
    }

    @Test
    public void forgetWhileTheNextPassReordersTheList_removesTheChosenRow() {
        store("Stored", STORED, true);
        store("Other", OTHER, true);
        open(new Intent());
        // The confirmation is opened for row 1, which is Other at that moment.
        contextItem(1, 2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ble(bt(OTHER, "Other", 1, -1), -70); // found by the next pass: Other moves up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Other|SPP|" + OTHER + "|RSSI: -70 dB", rows(R.id.paired_devices).get(0));
        // Confirming removes the device the dialog was opened for, even though row 1 now holds
        // Stored.
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertNull(DeviceListSingleton.getInstance().getDevice(OTHER));
        assertEquals(List.of("Stored|SPP|" + STORED + "|"), rows(R.id.paired_devices));
    }

    @Test
    public void connectionStateBroadcastDrawsAConnectedDeviceRed() {
        store("Stored", STORED, true);
        open(new Intent());
        // Scanning is stopped first so timed redraws cannot interfere with the colour checks.
        click(R.id.button_scan); // stopped: no timed redraws
        int plain = a.getColor(R.color.day_black_night_white);
        assertEquals(plain, nameColor(R.id.paired_devices, 0));
        // Connection state 3 draws the name red; state 0 returns it to the theme colour.
        SdmSingleton.getInstance().onConnectionState(STORED, 3);
        idle();
        assertEquals(Color.RED, nameColor(R.id.paired_devices, 0));
        SdmSingleton.getInstance().onConnectionState(STORED, 0);
        idle();
        assertEquals(plain, nameColor(R.id.paired_devices, 0));
    }

    private View filterAction() {
        // The filter action is a custom action view inside the toolbar's menu item.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_filter).getActionView();
    }

    private void assertFilter(int icon, String badge) {
        View action = filterAction();
        // The icon is identified by the resource it was created from.
        assertEquals(icon, shadowOf(((ImageView) action.findViewById(R.id.icon_filter)).getDrawable()).getCreatedFromResId());
        TextView count = action.findViewById(R.id.filtered_badge);
        // With no badge expected, the count view must be GONE and its text is not checked.
        assertEquals(badge == null ? View.GONE : View.VISIBLE, count.getVisibility());
        if (badge != null) assertEquals(badge, count.getText().toString());
    }

    /** Long-presses a paired row and taps an item of its context menu. */
    private void contextItem(int row, int item) {
        ((ListView) a.findViewById(R.id.paired_devices)).getChildAt(row).performLongClick();
        // The context menu is shown as an AlertDialog list, and idle lets it appear before its
        // item is tapped.
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(item);
        idle();
    }

    private Intent started(int requestCode, Class<?> screen) {
        // Takes the next activity started for a result, checks its request code and target class,
        // and returns its intent so receiveResult can answer it.
        org.robolectric.shadows.ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, f.requestCode);
        assertEquals(screen.getName(), f.intent.getComponent().getClassName());
        return f.intent;
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling afterwards lets the button's handler and any follow-up work run.
        dialog.getButton(button).performClick();
        idle();
    }

    private void assertScanning(boolean on) {
        assertEquals(on ? "Stop scanning" : "Scan for devices", text(R.id.button_scan));
        // A stopped scan hides the spinner as INVISIBLE, not GONE.
        assertEquals(on ? View.VISIBLE : View.INVISIBLE, a.findViewById(R.id.progress_spinner).getVisibility());
    }

    private void assertResult(String address, String name, int reason) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(address, r.getStringExtra("device_address"));
        assertEquals(name, r.getStringExtra("device_name"));
        // -9 as the default means a result with no reason extra fails, even where -1 is expected.
        assertEquals(reason, r.getIntExtra("reason", -9));
    }

    private void pick(int listId, String name) {
        pick(new Intent(), listId, name);
    }

    /** Opens the screen and taps the row named so. */
    private void pick(Intent intent, int id, String name) {
        open(intent);
        ListView list = a.findViewById(id);
        // Only laid-out children are searched, so the row must be on screen; the tall screen
        // qualifier ensures every row is. When no row matches, the error lists what was there.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.device_name)).getText().toString())) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not in " + rows(id));
    }

    private void open(Intent intent) {
        if (ctl != null) ctl.pause().stop().destroy();
        // setup() takes the screen through create, start, resume and visible, and the caller's
        // extras go in with the intent.
        ctl = Robolectric.buildActivity(DeviceListActivity.class, intent.setClass(app, DeviceListActivity.class)).setup();
        a = ctl.get();
        // Idling runs work posted during startup, such as the first scan.
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks due now; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void store(String name, String address, boolean active) {
        // Stored rows show the kind SPP.
        DeviceListSingleton.getInstance().addDevice(new SioDevice(name, address, "", 1, -1, active, -1));
    }

    private BluetoothDevice bt(String address, String name, int type, int deviceClass) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice s = shadowOf(d);
        s.setName(name);
        s.setType(type);
        // A negative class leaves the device without a BluetoothClass. Any other value is passed
        // to the class's int constructor through reflection.
        if (deviceClass >= 0) {
            s.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        }
        return d;
    }

    private void bonded(BluetoothDevice... devices) {
        // LinkedHashSet keeps the given order. Calling with no devices clears the bonded set.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
    }

    /** Found by the next BLE scan that starts. */
    private void ble(BluetoothDevice d, int rssi) {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(d, null, rssi, 0));
    }

    /** Found by the running classic discovery. */
    private void found(BluetoothDevice d, int rssi) {
        // EXTRA_RSSI is sent as a short, as the platform sends it. The idle() delivers the
        // broadcast.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        idle();
    }

    /** A CP210x serial bridge attached with permission. */
    private UsbDevice usb() {
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, 0xEA60, 0, 0, 0, "Silicon Labs", "CP2102", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Added with permission granted, so the screen lists it without a permission request.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(d, true);
        return d;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int nameColor(int listId, int row) {
        ListView list = a.findViewById(listId);
        return ((TextView) list.getChildAt(row).findViewById(R.id.device_name)).getCurrentTextColor();
    }

    /** The rows as laid out on the screen: name|kind|address|RSSI. */
    private List<String> rows(int listId) {
        // Idling first lets pending redraws land before the rows are read.
        idle();
        ListView list = a.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.device_name)).getText() + "|" + ((TextView) row.findViewById(R.id.device_type)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.device_addr)).getText() + "|" + ((TextView) row.findViewById(R.id.device_rssi)).getText());
        }
        return out;
    }
}
