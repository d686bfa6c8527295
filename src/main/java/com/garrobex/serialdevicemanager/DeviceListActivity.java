/*
 * Shows the devices the app already stores, plus bonded Bluetooth devices, in one list, and
 * devices found by a running Bluetooth and USB discovery in a second list, then returns the device
 * the user taps to the caller through setResult. onCreate reads the launch extras and saved
 * preferences, builds pairedDevices from DeviceListSingleton and the adapter's bonded set, and
 * starts a scan through startScan, which toggles discovery in doDiscovery2 using the scanState
 * flag. Discovery results arrive through the iSdmCallbackDiscoverBluetooth and
 * iSDMCallbackDiscoverUSB callbacks. They are throttled and checked against the paired list, the
 * ignore list and the type filter, then land in pairedDevices or newDevices, which two
 * DeviceAdapter instances draw. When a pass ends, onScanBluetoothFinished starts the next one
 * unless the user stopped it or a device was chosen. onDeviceItemClick stores the chosen device,
 * sometimes after a BLE or USB type dialog, before finishing.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DiscoveringComparator;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbackDiscoverBluetooth;
import com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.siousblib.SioUSBUtils;
import com.garrobex.siousblib.UsbDeviceName;
import com.garrobex.siousblib.iSDMCallbackDiscoverUSB;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceListActivity extends MainBroadcastActivity  implements AdapterView.OnItemLongClickListener, iSDMCallbackDiscoverUSB, iSdmCallbackDiscoverBluetooth, CheckPermissionsBluetooth.iCheckPermission {
    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_DEVICE_NAME = "device_name";
    /**
     * The launching intent supplies EXTRA_REASON, EXTRA_TITLE and EXTRA_BLUESNAP_REMOTE_ADDRESS,
     * which onCreate reads. Each RESULT_OK intent carries EXTRA_DEVICE_ADDRESS, EXTRA_DEVICE_NAME
     * and EXTRA_REASON.
     */
    public static String EXTRA_REASON = "reason";
    public static String EXTRA_STATUS = "status";
    public static String EXTRA_TITLE = "title";
    public static String EXTRA_BLUESNAP_REMOTE_ADDRESS = "bluesnap_remote_address";
    ProgressBar progressSpinner;

    private AlertDialog filterDialog;
    private BluetoothAdapter bluetoothAdapter = null;
    DeviceListSingleton deviceList = null;
    /**
     * Reason passed by the caller, -1 when absent. At 0 or below, onDeviceItemClick runs the full
     * checks and stores the chosen device; above 0 it only returns the address. At -1 the default
     * title is shown, and from 0 up onDestroy reports the selection through CallbacksSender.
     */
    int requestReason = -1;
    SioDevice selectedDevice = null;
    /**
     * Checked row of the BLE type dialog, shared between its row listener and its OK handler.
     * showBleChoiceDialog opens the dialog one row past the device's current BLE type and maps the
     * row back to a type on OK.
     */
    int selectedIndex;
    int selectedUsbIndex;
    /**
     * Orders pairedDevices. It is applied by the one-second discover timer, by
     * refreshPairedDevices when entries were added, and in onDeviceFound when a paired device is
     * seen for the first time.
     */
    DiscoveringComparator comparator = new DiscoveringComparator();
    TextView ignoredLabel;
    /**
     * Addresses the user chose to hide, persisted as ignore_size plus ignore_addr_0 onward.
     * refreshPairedDevices strips them from pairedDevices and onDeviceFound drops discovery
     * reports from them, so they show in neither list.
     */
    ArrayList<String> ignoredAddresses;
    /**
     * Discovery timestamps for the current pass, looked up by address string. The list is cleared
     * when a pass is started from the stopped state and in onDiscoveryFinished. getView reads it
     * for the green highlight, and onDeviceFound reads it for its 500 ms repeat throttle.
     */
    private SearchableList<SioDeviceExt> discoveredExts = new SearchableList<>();
    /**
     * Backing list of pairedAdapter, also handed to deviceList.setPairedAndKnownList, so every
     * clear, add, remove or sort here changes what the paired list view shows. Each such change
     * needs a notifyDataSetChanged on the UI thread.
     */
    private SearchableList<SioDevice> pairedDevices = new SearchableList<>();
    /**
     * Backing list of newDevicesAdapter: discovered Bluetooth entries that are not in
     * pairedDevices, plus attached USB devices. newDevicesAdapter.clear() in doDiscovery2 empties
     * this same list when a scan is started with mode -1.
     */
    private SearchableList<SioDevice> newDevices = new SearchableList<>();

    private ArrayAdapter<SioDevice> pairedAdapter;
    private ArrayAdapter<SioDevice> newDevicesAdapter;
    /**
     * Set when a scan is wanted while Bluetooth is off or permissions are not yet settled. When
     * the enable-Bluetooth request (code 30) returns RESULT_OK, a true value makes
     * onActivityResult start the scan.
     */
    boolean bluetoothPending;
    TextView pairedTitle, newTitle;
    Button scanButton = null;
    TextView emptyView = null;
    CheckBox scanAllCheck = null;
    /**
     * Checkbox value kept outside the view. It is loaded from the scan_all preference, applied to
     * scanAllCheck in onCreate, and carried across the setContentView in onConfigurationChanged,
     * which recreates the checkbox.
     */
    boolean scanAll = false;

    /**
     * Incremented by doDiscovery2 only when it is entered with scanState 1, so it counts stops
     * rather than starts. updateEmptyState shows the lt_new_devices header only once the count is
     * above 0.
     */
    int discoveryCount = 0;
    /**
     * Counts named discovery reports, repeats and paired devices included, and is not reset in
     * this class. The no-devices timer shows its dialog only while the count is still 0.
     */
    int foundCount = 0;
    boolean foundUnnamed;
    /**
     * True until the first doDiscovery2 call, which clears it and starts the no-devices timer, so
     * that timer is armed once per activity instance.
     */
    boolean firstDiscovery = true;
    TimerTask noDevicesTask = null;
    Timer noDevicesTimer = null;
    int scanState = 0;//  0 - stop   1 - start
    String title = "";
    String remoteAddress = "";
    /**
     * Labels for the type filter dialog, filled by initDeviceNames. The 47 positions are the
     * indexes used by filterItems, isFilteredIn, convertTypeToIndex and the default ranges in
     * loadPreferences, so an entry cannot move without changing all of them. Position 46 collects
     * types with no entry of their own.
     */
    String[] deviceNames = new String[47];
    /**
     * One flag per deviceNames entry, sized to deviceNames.length in onCreate before
     * loadPreferences fills it from the filter_item<i> keys. The filter dialog edits this array in
     * place, and isFilteredIn reads it while filterEnabled is true.
     */
    private boolean[] filterItems;
    boolean filterEnabled = false;
    //  0 - disabled     1 - enabled    2 - running filter(blinking)
    int filterState = 0;
    /**
     * Distinct addresses hidden by the filter during the current pass. Its size is the toolbar
     * badge number, and onDiscoveryFinished clears it.
     */
    ArrayList<String> filteredAddresses;
    /**
     * The scan button sets this to whether a scan was running at the tap. A tap that stops the
     * scan therefore keeps onScanBluetoothFinished from starting the next pass.
     * onDiscoveryFinished clears it.
     */
    boolean stoppedByUser = false;
    /**
     * Set when a device is chosen or the activity is destroyed; once set, onScanBluetoothFinished
     * stops restarting discovery.
     */
    boolean finishing = false;

    TextView filterBadge;
    ImageView filterIcon;
    CheckPermissionsBluetooth permissionChecker;
    SdmBcastReceiver connectionReceiver = null;
    IntentFilter connectionFilter;
    /**
     * Recreated by addFilteredAddress before each startCheckTimer call, and cancelled by the check
     * task itself and by onPause.
     */
    Timer checkTimer = null;
    /**
     * Created on the thread that constructs the activity, the main thread, so checkTask can post
     * its UI updates here from the Timer thread.
     */
    final Handler uiHandler = new Handler();
    // if filtering is in progress
    boolean checking = false;
    boolean discovering = false;
    int idleCount = 0;
    TimerTask checkTask;

    TimerTask discoverTask = null;
    Timer discoverTimer = null;

    SioDeviceAccessorMain accessor;
    SdmHandler sdmHandler;

    /**
     * Posts an empty message from a short-lived worker thread. Because filterHandler belongs to
     * the main thread, showFilterAnimation still runs on the UI thread. Callers use it just before
     * a scan is started from the stopped state.
     */
    private void sendFilterMessage() {
        Runnable filterThread = () -> {
            Message msg = filterHandler.obtainMessage();
            filterHandler.sendMessage(msg);
        };
        new Thread(filterThread).start();
    }

    // Receives connection state changes of devices
    class SdmBcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Registered through LocalBroadcastManager in onCreate and unregistered in onDestroy.
            // A missing state extra defaults to 0. onConnectionStateChanged only redraws the
            // paired list, and each row then reads the current state from the stored device that
            // getView prefers.
            if (intent.getAction().equals("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE")) {
                String strMAC = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
                int state = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                onConnectionStateChanged(strMAC, state);
            }
        }
    }

    /**
     * Row view cache kept in the row's tag, so a recycled convertView is reused without repeating
     * findViewById.
     */
    static class ViewHolderDL
    {
        TextView deviceName;
        TextView deviceAddr;
        TextView deviceType;
        TextView rssi;
        TextView serialNumber;
    }


    /**
     * The on-click listener for all devices in the ListViews
     */
    private AdapterView.OnItemClickListener pairedClickListener = (av, v, arg2, arg3) -> onDeviceItemClick(av, v, arg2, arg3, 0);


    /**
     * Pairs a list entry with the time, in milliseconds from System.currentTimeMillis, of its last
     * accepted discovery report. toString returns the address, or an empty string when device is
     * null.
     */
    class SioDeviceExt {
        public SioDevice device;
        public long discoverTime;
        SioDeviceExt(SioDevice sioDevice, long time) {
            device = sioDevice;
            discoverTime = time;
        }

        @Override
        public String toString() {
            return (device != null) ? device.getDeviceAddr() : "";
        }

    }


    /**
     * The on-click listener for all devices in the ListViews
     */
    private AdapterView.OnItemClickListener newClickListener = (av, v, arg2, arg3) -> onDeviceItemClick(av, v, arg2, arg3, 1);



    /**
     * Draws both lists: mode 0 for pairedDevices and mode 1 for newDevices. The mode only changes
     * the highlight rules in getView; both read row data the same way.
     */
    class DeviceAdapter extends ArrayAdapter<SioDevice> {

        Activity activity;
        SearchableList<SioDevice> devices;
        int mode;

        /**
         * Keeps the same list reference that the ArrayAdapter superclass counts, so getView's
         * devices.get(position) stays in step with getCount as long as the list is only changed on
         * the UI thread.
         */
        DeviceAdapter(Activity _activity, SearchableList<SioDevice> _devices, int _mode) {
            super(_activity, R.layout.device_field_sdm, _devices);
            devices = _devices;
            activity = _activity;
            mode = _mode;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View rowView;
            ViewHolderDL vh;
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                vh = new ViewHolderDL();
                rowView = inflater.inflate(R.layout.device_field_sdm, null);
                vh.deviceName = rowView.findViewById(R.id.device_name);
                vh.deviceAddr = rowView.findViewById(R.id.device_addr);
                vh.deviceType = rowView.findViewById(R.id.device_type);
                vh.rssi = rowView.findViewById(R.id.device_rssi);
                vh.serialNumber = rowView.findViewById(R.id.device_sn);
                rowView.setTag(vh);
            } else {
                rowView = convertView;
                vh = (ViewHolderDL) rowView.getTag();
            }

            SioDevice device = devices.get(position);
            String strMac = device.getDeviceAddr();

            SioDevice sioDevice = deviceList.getDevice(strMac);
            if (sioDevice != null) {
                // prefer the stored device
                device = sioDevice;
            }
            String name = device.getDeviceName();
            String sn = device.getDeviceSN();


            // accessor.getActive reads the device's active flag; only the paired list uses it, to
            // draw bold text.
            boolean isActive = accessor.getActive(device);

            int state = device.getDeviceState();

            int deviceType = device.getDeviceType();
            int nRSSI =device.getRSSI();

            // Type codes map to labels as follows: 2 to ble_sdm, 1 to spp_sdm, 11 to hid_sdm, 4 to
            // usb_sdm and 5 to llrp_sdm. Any other code leaves the label blank. onDeviceFound
            // assigns 11 to keyboard-class devices, and onFoundUSBDevice assigns 4.
            if (deviceType == 2 ) {
                vh.deviceType.setText(R.string.ble_sdm);
            }
            else if (deviceType == 1 ) {
                vh.deviceType.setText(R.string.spp_sdm);
            }
            else if (deviceType == 11) {
                vh.deviceType.setText(R.string.hid_sdm);
            }
            else if (deviceType == 4) {
                vh.deviceType.setText(R.string.usb_sdm);
            }
            else if (deviceType == 5) {
                vh.deviceType.setText(R.string.llrp_sdm);
            }
            else {
                vh.deviceType.setText("");
            }

            // -1 means no RSSI reading; a recycled row's old reading is cleared.
            if (nRSSI != -1) {
                vh.rssi.setText(String.format(getString(R.string.rssi__db_sdm), nRSSI));
            }
            else {
                vh.rssi.setText("");
            }

            if (name == null) {
                vh.deviceName.setText(R.string.name_not_detected_sdm);
            }
            else {
                vh.deviceName.setText(name);
            }

            vh.deviceAddr.setText(strMac);

            // A getBluetoothState value above 0 counts as on. With Bluetooth off, neither the
            // green discovery highlight nor the red state highlight is drawn.
            boolean isBluetoothOn = (UtilsSDM.getBluetoothState(DeviceListActivity.this) > 0);
            DeviceListActivity.SioDeviceExt ext = DeviceListActivity.this.discoveredExts.get(strMac);
            if (strMac != null) {

                // Colours and typeface are reset first because rows are recycled. Without this a
                // row could keep the green, red, blue or bold styling of the device it showed
                // before.
                vh.deviceName.setTextColor(ResourcesCompat.getColor(getResources(), R.color.day_black_night_white, activity.getTheme()));
                vh.deviceType.setTextColor(ResourcesCompat.getColor(getResources(), R.color.day_black_night_white, activity.getTheme()));
                vh.deviceName.setTypeface(null, Typeface.NORMAL);
                vh.deviceType.setTypeface(null, Typeface.NORMAL);


                if (mode == 0) {

                    // Green lasts 7000 ms after the last accepted report in the paired list and
                    // 5000 ms in the new list. Example: a device reported at t and drawn at t+6000
                    // is green in the paired list but not in the new list.
                    if (ext != null && isBluetoothOn && System.currentTimeMillis() < ext.discoverTime + 7000) {
                        vh.deviceName.setTextColor(Color.GREEN);
                        vh.deviceType.setTextColor(Color.GREEN);
                    }

                    if (isActive) {
                        vh.deviceName.setTypeface(null, Typeface.BOLD);
                        vh.deviceType.setTypeface(null, Typeface.BOLD);
                    }

                    if (state == 3 && isBluetoothOn) {
                        vh.deviceName.setTextColor(Color.RED);
                        vh.deviceType.setTextColor(Color.RED);
                    }

                }
                else if (mode == 1) {

                    if (ext != null && isBluetoothOn && System.currentTimeMillis() < ext.discoverTime + 5000) {
                        vh.deviceName.setTextColor(Color.GREEN);
                        vh.deviceType.setTextColor(Color.GREEN);
                    }

                }
                // remoteAddress comes from EXTRA_BLUESNAP_REMOTE_ADDRESS and defaults to an empty
                // string in onCreate. A matching row is drawn blue, which overrides any green or
                // red set above.
                if (strMac.equals(DeviceListActivity.this.remoteAddress ))
                {
                    vh.deviceName.setTextColor(Color.BLUE);
                    vh.deviceType.setTextColor(Color.BLUE);
                }
                vh.deviceAddr.setText(strMac);
            }
            else {
                vh.deviceAddr.setText(R.string.address_not_detected_sdm);
            }
            if (sn != null) {
                vh.serialNumber.setText(sn);
            }
            else {
                vh.serialNumber.setText("");
            }
            vh.serialNumber.setText(devices.get(position).getDeviceSN());

            return rowView;
        }
    }


    /**
     * Shows the filtering on or off label. It grows from 0.1 scale while sliding from its layout
     * position to a point computed from the screen size, the parent frame and the status bar,
     * holds there, and from 3000 ms shrinks back. Example: screen 1080x2000, frame 1080x1600,
     * status bar 80, label 200x40 give yDelta=(2000-1600-80)/2=160, toYDelta=2000-1600-160=240,
     * xDelta=540-0-100=440 and ypos=1000+240-20=1220. Measured sizes read 0 until the views have
     * been laid out.
     */
    private void showFilterAnimation() {

        TextView filterOnLabel = findViewById(R.id.title_filter_on);
        if (filterEnabled) {
            filterOnLabel.setText(R.string.filtering_on_sdm);
        }
        else {
            filterOnLabel.setText(R.string.filtering_off_sdm);
        }
        filterOnLabel.setVisibility(View.INVISIBLE);

        FrameLayout nParent = findViewById(R.id.parent_frame_layout);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int yDelta = (displaymetrics.heightPixels - nParent.getMeasuredHeight() - getStatusBarHeight())/2;


        int toYDelta = displaymetrics.heightPixels - nParent.getMeasuredHeight() - yDelta;

        int dispWidth = displaymetrics.widthPixels;
        int parentWidth = nParent.getMeasuredWidth();
        int xDelta = dispWidth/2 -(dispWidth - parentWidth)/2 - filterOnLabel.getMeasuredWidth()/2;


        // ypos is the vertical target.
        int ypos = (displaymetrics.heightPixels)/2 + toYDelta - filterOnLabel.getMeasuredHeight()/2;


        int location[] = new int[2];
        filterOnLabel.getLocationOnScreen(location);

        // TranslateAnimation ABSOLUTE values are pixel offsets from the view's own position, so
        // the label's on-screen location is subtracted to reach the target. a2 applies the
        // opposite offset, so the label ends where it started.
        Animation a1 = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, xDelta - location[0], Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, ypos - location[1]);
        Animation a2 = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -(xDelta - location[0]), Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -(ypos - location[1]));

        Animation s1 = new ScaleAnimation(0.1f, 1, 0.1f, 1);
        Animation s2 = new ScaleAnimation(1, 0.1f, 1, 0.1f);

        // The set shares one interpolator. a1 and s1 run from 0 to 700 ms and a2 and s2 from 3000
        // to 3700 ms, so the label stays at its target for about 2300 ms. The listener keeps the
        // label visible only while the whole set runs.
        AnimationSet as = new AnimationSet(true);

        a1.setDuration(700);
        s1.setDuration(700);

        a2.setStartOffset(3000);
        s2.setStartOffset(3000);

        a2.setDuration(700);
        s2.setDuration(700);

        as.addAnimation(a1);
        a1.setFillAfter(true);
        as.addAnimation(s1);
        s1.setFillAfter(true);
        as.addAnimation(a2);
        a2.setFillAfter(true);
        as.addAnimation(s2);
        a2.setFillAfter(true);

        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                filterOnLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filterOnLabel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        filterOnLabel.startAnimation(as);

    }

    /**
     * Created in a field initializer, so it is bound to the main thread's looper. The message
     * content is ignored, and every message runs showFilterAnimation once.
     */
    Handler filterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) { showFilterAnimation(); }
    };


    /**
     * Every second the paired list is re-sorted and both lists redrawn, so green discovery
     * highlights expire; getView compares timestamps only when a row is drawn. Each call replaces
     * the fields, so it first cancels the timer of the previous pass through stopDiscoverTimer.
     */
    protected void startDiscoverTimer() {
        ScannerHandler.gLogger.putt("DeviceListActivity.startDiscoverTimer\n");
        stopDiscoverTimer();

        discoverTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread( () -> {
                    // Sorting and redrawing are posted to the UI thread because pairedDevices and
                    // newDevices back the list adapters, and the TimerTask itself runs on the
                    // Timer thread.
                    Collections.sort(pairedDevices, comparator);
                    pairedAdapter.notifyDataSetChanged();
                    newDevicesAdapter.notifyDataSetChanged();
                });
            }
        };
        discoverTimer = new Timer();
        // First run 1000 ms after scheduling, then every 1000 ms until stopDiscoverTimer.
        // doDiscovery2 starts it together with a scan and cancels it on stop.
        discoverTimer.scheduleAtFixedRate(discoverTask, 1000, 1000);
    }


    /**
     * Waits 15000 ms once: the task cancels its own timer before doing anything, so the 15000 ms
     * repeat never fires. It then posts showNoDevicesDialog to the main looper if the scan-all box
     * is unchecked and foundCount is still 0. The null check makes a second call while the timer
     * is armed do nothing.
     */
    protected void startNoDevicesTimer() {
        if (noDevicesTimer == null) {
            ScannerHandler.gLogger.putt("DeviceListActivity.startNoDevicesFoundTimer\n");
            noDevicesTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d("DeviceListActivity", String.format("startNoDevicesFoundTimer.run() [checkBox:%b, CountFound:%d]", scanAllCheck.isChecked(), foundCount ));
                    ScannerHandler.gLogger.putt("DeviceListActivity.startNoDevicesFoundTimer.run() [checkBox:%b, CountFound:%d]\n", scanAllCheck.isChecked(), foundCount );

                    stopNoDevicesTimer();

                    if (scanAllCheck.isChecked() == false) {
                        if (foundCount == 0) {
                            new Handler(Looper.getMainLooper()).post( () -> showNoDevicesDialog() );
                        }
                    }
                }
            };
            noDevicesTimer = new Timer();
            noDevicesTimer.schedule(noDevicesTask, 15000, 15000);
        }
    }

    @Override
    public void BluetoothPermissionsGranted() {
        SdmHandler.gLogger.putt("DeviceListActivity: CheckPermissionsBluetooth.BluetoothPermissionsGranted\n");

        if (UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
            refreshPairedDevices();
            startScan();
        }
        else {
            bluetoothPending = true;
        }
    }

    /**
     * Cancels and clears both the task and its Timer. The null checks let startDiscoverTimer, the
     * stop branch of doDiscovery2 and onDestroy call it whether or not a timer is running.
     */
    protected void stopDiscoverTimer() {
        ScannerHandler.gLogger.putt("DeviceListActivity.stopDiscoverTimer\n");
        if (discoverTask != null) {
            discoverTask.cancel();
            discoverTask = null;
        }
        if (discoverTimer != null) {
            discoverTimer.cancel();
            discoverTimer = null;
        }
    }


    /**
     * Clearing noDevicesTimer lets the null check in startNoDevicesTimer pass again; the task
     * calls this on its own first run.
     */
    protected void stopNoDevicesTimer() {
        Log.d("DeviceListActivity", "stopNoDevicesFoundTimer()");
        if (noDevicesTask != null) {
            noDevicesTask.cancel();
            noDevicesTask = null;
        }
        if (noDevicesTimer != null) {
            noDevicesTimer.cancel();
            noDevicesTimer = null;
        }
    }

    /**
     * Stop the timer that restores the filter state.
     */

    public void stopCheckTimer () {
        // Clears checking so the next hidden address can start a fresh check. Only the task is
        // cancelled here; the checkTimer object is cancelled by the task itself or by onPause, and
        // filterState is not reset.
        checking = false;
        if (checkTask != null)
            checkTask.cancel();
    }


    /**
     * onCreate passes true to attach the off-screen emptyView beside the list and make it the
     * list's empty view. onConfigurationChanged passes false after reinflating the layout.
     */
    private void setupPairedList(boolean setEmpty) {

        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedAdapter);
        pairedListView.setOnItemClickListener(pairedClickListener);

        if (setEmpty) {
            ViewGroup textParent = (ViewGroup)pairedListView.getParent();
            textParent.addView(emptyView);
            pairedListView.setEmptyView(emptyView);
        }
        // Gives paired rows the long-press menu built in onCreateContextMenu. Only this list is
        // registered, so info.position in the menu handlers indexes pairedAdapter.
        registerForContextMenu(pairedListView);
    }


    /**
     * Needs ignoredAddresses to exist, which onCreate sets up before the first
     * refreshPairedDevices. Example: 3 paired and 2 ignored give the paired title ending in [3]
     * and the ignored label ending in : 2.
     */
    void updateCountLabels() {

        int nPaired = pairedDevices.size();
        int nIgnored = ignoredAddresses.size();

        pairedTitle.setText( String.format("%s [%d]", getResources().getString(R.string.title_paired_devices_sdm), nPaired));
        ignoredLabel.setText(String.format("%s: %d", getResources().getString(R.string.title_ignored_devices_list_sdm), nIgnored));
    }


    /**
     * Only state 0 leads to the enable prompt. Any other state value updates the title and empty
     * text through updateEmptyState.
     */
    private void initBluetooth() {
        registerForContextMenu(findViewById(R.id.paired_devices));

        if (UtilsSDM.getBluetoothState(getApplicationContext()) == 0) {
            askToEnableBluetooth();
        } else {
            updateEmptyState();
        }
    }


    /**
     * onActivityResult answers request code 3 by rebuilding the paired list.
     */
    private void openUnpairList() {

        Intent intent = new Intent(this, UnpairActivity.class);
        startActivityForResult(intent, 3);
    }


    /**
     * Re-reads the adapter first. With no adapter it shows a toast and stops. With Bluetooth
     * disabled it either asks through the built-in scanner dialog or goes straight to
     * requestEnableBluetooth. With Bluetooth already enabled it does nothing.
     */
    private void askToEnableBluetooth()
    {
        SdmHandler.gLogger.putt("askToEnableBluetooth\n");
        bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this);

        // Bluetooth is not supported by device
        if (bluetoothAdapter == null) {
            ToastSdm.toastInfo(this, R.string.bluetooth_is_not_available_sdm, Toast.LENGTH_SHORT);
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            if (sdmHandler.isCurrentDeviceHasBuiltInScanner()) {
                showBuiltInScannerDialog();
            }
            else {
                requestEnableBluetooth();
            }
       }

    }


    /**
     * Toggles rather than only starts: doDiscovery2 starts a pass when scanState is 0 and stops
     * the running one when it is 1, which is how onDeviceItemClick and the scan button stop a
     * scan. Mode -1 picks the discovery mode from the scan-all box and empties the new list.
     */
    private void startScan() {

        doDiscovery2(-1);
    }


    /**
     * Update UI
     */

    private void updateEmptyState()
    {
        // The title falls back to select_device_sdm only for reason -1; otherwise the title from
        // the launch intent is used. The discovered header is shown once at least one stop has
        // been counted.
        emptyView.setText(R.string.none_paired_sdm);

        if (requestReason == -1) {
            setTitle(getResources().getString(R.string.select_device_sdm));
        }
        else {
            setTitle(title);
        }

        if (discoveryCount > 0) {
            View discoveredTitle = findViewById(R.id.lt_new_devices);

            if (discoveredTitle != null) {
                discoveredTitle.setVisibility(View.VISIBLE);
            }
        }
        else {
            View discoveredTitle = findViewById(R.id.lt_new_devices);

            if (discoveredTitle != null) {
                discoveredTitle.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Rebuilds pairedDevices from scratch in three steps. First it adds device.clone() results for
     * each stored device whose address is not yet listed. Then it adds bonded Bluetooth devices
     * that are neither stored nor listed. Finally it removes ignored addresses. onDeviceFound
     * later looks up the stored record separately and writes RSSI, name and type to both. Example:
     * a bonded address that is already stored appears once, as its stored clone.
     */
    private void refreshPairedDevices() {

        // Initialize array adapter for paired devices
        pairedDevices.clear();
        boolean listChanged = false;
        // Bonded devices are read only when there is an adapter and the connect permission is
        // held; otherwise pairedBtDevices stays null and the list holds stored devices alone. The
        // first loop over the bonded set only logs.
        boolean hasPermissions = (bluetoothAdapter != null && CheckPermissionsBluetooth.hasBluetoothConnectPermissions(this));
        Set<BluetoothDevice> pairedBtDevices = (hasPermissions) ? bluetoothAdapter.getBondedDevices() : null;

        int n = 0;
        if (pairedBtDevices != null)
        {
            SdmHandler.gLogger.putt("DeviceListActivity: BT getBondedDevices:\n");
            for (BluetoothDevice device : pairedBtDevices) {
                int deviceClass = -1;
                BluetoothClass btClass = device.getBluetoothClass();
                if (btClass != null) {
                    deviceClass = btClass.getDeviceClass();
                }
                SdmHandler.gLogger.putt("DeviceListActivity: BluetoothDeviceClass: %d\n", deviceClass);
                SdmHandler.gLogger.putt("#%d  deviceType = %d %s  %s BluetoothDeviceClass: %d\n", n, UtilsSDM.isBLEDevice(device), device.getAddress() , device.getName(), deviceClass);
                n++;
            }
        }


        SdmHandler.gLogger.putt("DeviceListActivity: db main:\n");
        for (n = 0; n < deviceList.size(); n++) {

            SioDevice device = deviceList.getDevice(n);
            if (device != null) {

                SioDevice sameDevice = pairedDevices.get(device.getDeviceAddr());
                if (sameDevice == null) {
                    SdmHandler.gLogger.putt("#%d  addr:%s  active:%B bt_type:%d type:%d  ble_type:%d  state:%d  sn:%s  name:%s  ble_name:%s\n", n, device.getDeviceAddr(), accessor.getActive(device), device.getBtDeviceType(), device.getDeviceType(), device.getBLEtype(), device.getDeviceState(), device.getDeviceSN(), device.getDeviceName(), device.getBleName());
                    try {
                        // A clone that throws CloneNotSupportedException is logged and not added,
                        // but listChanged is still set.
                        pairedDevices.add(device.clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    listChanged = true;
                }
            }
        }

        if (pairedBtDevices != null && pairedBtDevices.size() > 0) {
            //  Loop through paired devices, get the name and
            // MAC address, put it into the Array Adapter
            for (BluetoothDevice device : pairedBtDevices) {

                BluetoothClass btClass = device.getBluetoothClass();
                int majorDeviceClass = (btClass != null) ? btClass.getMajorDeviceClass() : -1;
                String strDeviceType = majorClassName(majorDeviceClass);
                SdmHandler.gLogger.putt("DeviceListActivity: ########PairedDevice. [%s] DeviceType =%s #########\n", device.getAddress(), strDeviceType);


                String strMAC = device.getAddress();

                SioDevice sioDevice = deviceList.getDevice(strMAC);
                SioDevice sameDevice = pairedDevices.get(strMAC);
                // A bonded device that is not stored gets a new entry with an empty serial, the
                // type from UtilsSDM.isBLEDevice, BLE index -1, active true and RSSI -1, which
                // getView shows as a blank RSSI.
                if (sioDevice == null && sameDevice == null) {
                    boolean isActive = true;
                    int deviceType = UtilsSDM.isBLEDevice(device);
                    int index = -1; // ble type

                    SioDevice sDevice = new SioDevice(device.getName(), strMAC, "", deviceType, index, isActive, -1);
                    pairedDevices.add(sDevice);
                    listChanged = true;
                }
            }
        }

        // check for ignore devices
        for (int i=0; i<ignoredAddresses.size(); i++) {
            String addr = ignoredAddresses.get(i);
            SioDevice device = pairedDevices.get(addr);
            if (device != null) {
                pairedDevices.remove(device);
            }
        }


        // The list is sorted and redrawn only when something was added and pairedAdapter exists.
        // The first call in onCreate runs before the adapter is built, and the adapter then wraps
        // the already filled list.
        if (listChanged && pairedAdapter != null) {

            SdmHandler.gLogger.putt("DeviceListActivity: fillPairedBtDevices.ListChanged\n");
            // Forcing pairedDevices list to be sorted
            Collections.sort(pairedDevices, comparator);
            pairedAdapter.notifyDataSetChanged();
        }

        updateCountLabels();
    }


    /**
     * onActivityResult answers request code 4 by reloading the ignore list from preferences and
     * rebuilding the paired list.
     */
    private void openIgnoredList() {

        Intent intent = new Intent(this, IgnoredDevicesListActivity.class);
        startActivityForResult(intent, 4);
    }



    private void setupNewDevicesList()
    {
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(newClickListener);
    }


    /**
     * Reads ignore_size and then ignore_addr_0 to ignore_addr_(size-1); a missing entry becomes an
     * empty string. The list is cleared first, so a reload after the ignored-devices screen
     * replaces it rather than appending.
     */
    private void loadIgnoreList() {

        SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int sz = perf.getInt("ignore_size", 0);

        ignoredAddresses.clear();
        for (int i=0; i<sz; i++) {
            String strName  = "ignore_addr_" + i;
            String addr = perf.getString(strName, "");
            ignoredAddresses.add(addr);
        }

    }


    /**
     * Writes the count and each address under ignore_addr_<i>. Keys at or above the new count are
     * left in place, but loadIgnoreList never reads past ignore_size. apply() commits
     * asynchronously.
     */
    private void saveIgnoreList() {

        SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = perf.edit();

        ed.putInt("ignore_size", ignoredAddresses.size());
        for (int i=0; i<ignoredAddresses.size(); i++) {
            String strName  = "ignore_addr_" + i;
            ed.remove(strName);
            ed.putString(strName, ignoredAddresses.get(i));
        }

        ed.apply();
    }

    /**
     * Persists the filter switch, the item count, each filterItems flag as filter_item<i>, and the
     * scan-all box. It runs from onPause and whenever a device is chosen, so dialog edits to
     * filterItems are saved only then. scanAllCheck must already exist.
     */
    private void saveFilterSettings() {

        SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = perf.edit();
        int sz = filterItems.length;

        ed.putBoolean("enable_device_filter", filterEnabled);
        ed.putInt("device_filter_count", sz);
        for (int i=0; i<sz; i++) {
            String strName  = String.format("filter_item%d",i );
            ed.putBoolean(strName, filterItems[i]);
        }

        ed.putBoolean("scan_all", scanAllCheck.isChecked());

        ed.apply();
    }


    /**
     * permissionChecker is created only on API 23 and later. On older versions, or when
     * checkListOfPermissions reports missing permissions, no enable request is sent. Request code
     * 30 returns through onActivityResult, and a missing system activity is reported with a toast.
     */
    private void requestEnableBluetooth() {

        if (permissionChecker == null || !permissionChecker.checkListOfPermissions()) {
            return;
        }

        try {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 30);
        } catch (ActivityNotFoundException e) {
            SdmHandler.gLogger.putt("unable to enable bluetooth: %s\n", e.toString());
            ToastSdm.toastInfo(this, R.string.unable_to_turn_bluetooth_on_sdm, Toast.LENGTH_SHORT);
        }
    }

    /**
     * invalidateOptionsMenu makes the menu be rebuilt, and onCreateOptionsMenu then refreshes the
     * icon and badge, so the toolbar follows the new state.
     */
    void setFilterState(int _filterState) {
        filterState = _filterState;
        invalidateOptionsMenu();
    }

    /**
     * States 1 and 2 both show ic_filter. filterIcon is null until the options menu has been
     * created, so earlier calls do nothing.
     */
    void updateFilterIcon() {

        if (filterIcon != null) {
            if (filterState != 0) {
                filterIcon.setImageResource(R.drawable.ic_filter);
            } else {
                filterIcon.setImageResource(R.drawable.ic_filter_off);
            }
        }
    }


    /**
     * Shows the number of hidden addresses while the filter state is non-zero and at least one
     * address was hidden; otherwise the badge is hidden. Example: state 2 with three hidden
     * addresses shows 3. Visibility is only changed when it differs from the current value.
     */
    private void updateFilterBadge() {

        if (filterBadge != null) {

            if (filterState != 0 && filteredAddresses.size() != 0) {
                filterBadge.setText(String.valueOf(filteredAddresses.size()));

                if (filterBadge.getVisibility() != View.VISIBLE) {
                    filterBadge.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (filterBadge.getVisibility() != View.GONE) {
                    filterBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opened by the no-devices timer. Enable only ticks the scan-all box, and the next pass
     * started by doDiscovery2 or onScanBluetoothFinished reads the box to choose its mode. Close
     * does nothing.
     */
    private void showNoDevicesDialog() {

        ScannerHandler.gLogger.putt("DeviceListActivity.showDialogAlternateDiscovering\n");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("No devices found");
        alertDialog.setMessage("Confirm the desired Bluetooth device is on and in range.\nTry alternate discovering method: \"Any Bluetooth\".");
        alertDialog.setPositiveButton("Enable", (dialog, which) -> {
            ScannerHandler.gLogger.putt("DeviceListActivity.showDialogAlternateDiscovering.True\n");
            scanAllCheck.setChecked(true);
            dialog.dismiss();
        });

        alertDialog.setNegativeButton("Close", (dialog, which) -> {

        });

        alertDialog.show();
    }


    /**
     * OK opens the system app-details screen for the com.android.bluetooth package through
     * ACTION_APPLICATION_DETAILS_SETTINGS, where the user carries out the steps in the message.
     */
    private void showBluetoothInfoDialog() {

        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialog.setTitle("Bluetooth System App Next");
        alertDialog.setMessage("Bluetooth system app will display when OK tapped.\n1) Tap \"Storage\"\n2) Tap \"Clear data\"\nWhen Bluetooth device is showing in wrong mode e.g. shows as HID instead of FAST, this option should fix the issue.");
        alertDialog.setPositiveButton("OK", (dialog, which) -> {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:com.android.bluetooth"));
                    startActivity(intent);
                }
        );
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.create().show();
    }


    /**
     * Not cancelable, so one of the two buttons must be chosen; only the positive button goes on
     * to requestEnableBluetooth.
     */
    private void showBuiltInScannerDialog() {

        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Device has built-in scanner. Do you want to enable Bluetooth to connect another Bluetooth scanner?");
        alertDialog.setPositiveButton("Enable bluetooth",
                (dialog1, which) -> {
                    requestEnableBluetooth();
                }
        );
        alertDialog.setNegativeButton(android.R.string.cancel, null);
        alertDialog.create().show();
    }


    /**
     * Notification about incoming results
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes come from this activity: 30 from requestEnableBluetooth, 3 from
        // openUnpairList and 4 from openIgnoredList. Codes 1 and
        // CheckPermissionsBluetooth.PERMISSION_REQUEST_CODE are handled alike. Because case labels
        // must differ, PERMISSION_REQUEST_CODE is none of 1, 3, 4 or 30. The superclass is called
        // for every code after the switch.
        switch (requestCode) {
            case 30:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    SdmHandler.gLogger.putt("DeviceListActivity.REQUEST_ENABLE_BT\n");
                    bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this);
                    initBluetooth();
                    refreshPairedDevices();
                    // A scan requested while Bluetooth was off starts now; if no scan is running,
                    // the filter animation is shown first.
                    if (bluetoothPending) {
                         if (scanState == 0) {
                            sendFilterMessage();
                        }
                        startScan();
                    }
                }
                break;

            case 1:
                SdmHandler.gLogger.putt("DeviceListActivity: onActivityResult.PERMISSION_REQUEST_CODE\n");

                if (UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
                    startScan();
                }
                else {
                    bluetoothPending = true;
                }
                break;

            case CheckPermissionsBluetooth.PERMISSION_REQUEST_CODE:
                if (SdmHandler.gLogger != null) {
                    SdmHandler.gLogger.putt("DeviceListActivity: onActivityResult.CheckPermissionsBluetooth.PERMISSION_REQUEST_CODE\n");
                }

                if (UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
                    startScan();
                }
                else {
                    bluetoothPending = true;
                }
                break;


            case 4:
                SdmHandler.gLogger.putt("DeviceListActivity.onActivityResult.IGNORE_REQUEST_CODE\n");
                loadIgnoreList();
                refreshPairedDevices();

                break;

            case 3:
                SdmHandler.gLogger.putt("DeviceListActivity.onActivityResult.UNPAIR_REQUEST_CODE\n");
                refreshPairedDevices();

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }




    /**
     * Start or stop discovering devices.
     */

    private void doDiscovery2(int mode)
    {
        // A mode above 0 is passed to startDiscoverBluetooth as is. Modes 0 and -1 use mode 0 when
        // the scan-all box is ticked and 3 otherwise, and only -1 also empties the new list.
        // Example: the scan button calls with -1 and the list is cleared; onScanBluetoothFinished
        // with the box ticked calls with 1 or 2 and keeps what was found. Discovery starts only
        // when bluetoothAdapter is set.
        Log.d("DeviceListActivity", "doDiscovery(): m_iDiscoveryNum" + discoveryCount + " Type: " + mode );
        discovering = false;

        // The discovered header is shown before any stop has been counted.
        if (discoveryCount == 0) {
            View discoveredTitle = findViewById(R.id.lt_new_devices);
            if (discoveredTitle != null) {
                discoveredTitle.setVisibility(View.VISIBLE);
            }
        }

        if (firstDiscovery) {
            firstDiscovery = false;
            startNoDevicesTimer();
        }

        // Counts only calls entered while running, which take the stop branch below. Example: a
        // tap to start leaves the count at 0, and a tap to stop makes it 1.
        if (scanState == 1) {
            discoveryCount++;//discoverable counters
        }

        SdmHandler.gLogger.putt("DeviceListActivity:doDiscovery(type:%d)[Status %d]: %d\n", mode, scanState, discoveryCount);

        if (!CheckPermissionsBluetooth.hasBluetoothPermissions(this)) {
            SdmHandler.gLogger.putt("DeviceListActivity: No Permissions to discovering FAST devices\n");
        }

        // Without an adapter scanState is not changed and nothing is started, so the spinner below
        // stays hidden after a start attempt.
        if (bluetoothAdapter != null) {
            switch (scanState) {

                case 0://stop
                    // Clearing the timestamps makes each pass start with no green highlights.
                    discoveredExts.clear();
                    SdmHandler.gLogger.putt("DeviceListActivity: chBoxScanAll: %B\n", scanAllCheck.isChecked());
                    if (mode > 0) {
                        sdmHandler.startDiscoverBluetooth(this, mode, this);
                    }
                    else if (scanAllCheck.isChecked()) {
                        sdmHandler.startDiscoverBluetooth(this, 0, this);
                    }
                    else {
                        sdmHandler.startDiscoverBluetooth(this, 3, this);
                    }
                    if (mode == -1) {
                        // newDevicesAdapter wraps the newDevices list, so clear() empties
                        // newDevices itself before the count is written into the title.
                        newDevicesAdapter.clear();
                        newDevicesAdapter.notifyDataSetChanged();
                        newTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), newDevices.size()));
                    }
                    scanState = 1;

                    if (scanAllCheck.isChecked() == false) {
                        // Change the title
                        setTitle(getResources().getString(R.string.scanning_ble_sdm));
                    }
                    else {
                        setTitle(getResources().getString(R.string.scanning_sdm));
                    }

                    scanButton.setText(getResources().getString(R.string.stop_scanning_sdm));

                    // Attached USB devices are reported back through onFoundUSBDevice, registered
                    // with setCallbacksDiscoverUSB in onCreate.
                    sdmHandler.postListOfAttachedUSBDevices();

                    startDiscoverTimer();

                    break;

                // Stopping cancels the redraw timer before resetting scanState. Discovery reports
                // that still arrive are dropped by onDeviceFound while scanState is 0.
                case 1://start
                    stopDiscoverTimer();
                    // The user chose to cancel the current fastDiscovery

                    scanState = 0;//switched to Disco off
                    sdmHandler.stopDiscoverBluetooth();

                    scanButton.setText(getResources().getString(R.string.button_scan_sdm));
                    break;
            }

            // The new-devices title is made visible only when the scan permission is held and
            // either the adapter reports classic discovery or sdmHandler reports a BLE scan.
            if (CheckPermissionsBluetooth.hasBluetoothScanPermissions(this) &&
                    (bluetoothAdapter.isDiscovering() || sdmHandler.isScanningBLE())) {
                TextView titleNewDevices = findViewById(R.id.title_new_devices);
                titleNewDevices.setVisibility(View.VISIBLE);
            }
        }

        if (scanState == 1) {
            progressSpinner.setVisibility(View.VISIBLE);
        }
        else {
            progressSpinner.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * ListView click listener. This is called when the user clicks a device
     * in the  device list. It will create an intent that contains the MAC
     * address from the device selected and return to the calling activity.
     *
     * @param mode settings for type of list click.
     *             0 - paired devices list
     *             1 - new devices list
     */
    public void onDeviceItemClick(AdapterView<?> av, View v, int arg2, long arg3, int mode) {

        // Choosing a device while a scan runs stops the scan first, because startScan toggles and
        // scanState is 1 here.
        if ((bluetoothAdapter != null) && (scanState == 1)) {
            SdmHandler.gLogger.putt("DeviceListActivity: Stop Discovering.\n");
            startScan();
        }

        SdmHandler.gLogger.putt("DeviceListActivity: Device item click.\n");

        // Get the selected:
        selectedDevice = (SioDevice) av.getItemAtPosition(arg2);


        Intent intent = new Intent();

        // Reasons above 0 skip all checks and storing and go straight to returning the address and
        // name.
        if (requestReason <= 0) {

            int deviceType;
            String strAddress = selectedDevice.getDeviceAddr();

            BluetoothDevice remoteDevice = null;

            deviceType = selectedDevice.getDeviceType();
            // Only the Bluetooth type codes get a remote device. A reported type above 0 replaces
            // the stored Bluetooth type; BluetoothDevice.getType returns 0 (DEVICE_TYPE_UNKNOWN)
            // when the stack does not know the type.
            if (deviceType == 2 ||
                    deviceType == 1 ||
                    deviceType == 11) {
                remoteDevice = UtilsSDM.getBluetoothAdapter(this).getRemoteDevice(strAddress);
            }

            if (remoteDevice != null) {
                int btDeviceType = remoteDevice.getType();
                if (btDeviceType > 0) {
                    SdmHandler.gLogger.putt("DeviceListActivity: onItemClick_custom. UpdateBluetoth Device Type: %d->%d\n", selectedDevice.getBtDeviceType(), btDeviceType);
                    accessor.setBtDeviceType(selectedDevice, btDeviceType);
                }
            }

            // A device already active in the store is returned at once with a toast, without type
            // dialogs or store updates.
            boolean isActive = deviceList.isDeviceActive(strAddress);

            if (isActive) {
                ToastSdm.toastInfo(this, getResources().getString(R.string.device_is_already_in_list_sdm), Toast.LENGTH_SHORT);

                intent.putExtra(EXTRA_DEVICE_ADDRESS, selectedDevice.getDeviceAddr());
                intent.putExtra(EXTRA_DEVICE_NAME, selectedDevice.getDeviceName());
                intent.putExtra(EXTRA_REASON, requestReason);

                setResult(RESULT_OK, intent);
                finish();
                return;
            }
            else {
                // For a USB entry the serial number is read only where the API exists (Lollipop
                // and later). From Q on it is read only with USB permission; before Q permission
                // is taken as granted.
                if (selectedDevice.getDeviceType() == 4) {
                    SdmHandler.gLogger.putt("DeviceListActivity: Device onItemClick_custom USB\n");
                    boolean hasPermissions = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        UsbDevice usbDevice = selectedDevice.getUsbDevice();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                            UsbManager usbMgr = (UsbManager) getSystemService(Context.USB_SERVICE); //Context.USB_SERVICE =  For access to USB devices (as a USB host)
                            hasPermissions = usbMgr != null && usbMgr.hasPermission(usbDevice);
                        } else {
                            hasPermissions = true;
                        }
                        if (hasPermissions) {
                            accessor.setDeviceSN(selectedDevice, usbDevice.getSerialNumber());
                        }
                    }
                }
                else if (remoteDevice != null) {
                    int deviceClass = -1;

                    BluetoothClass btClass = remoteDevice.getBluetoothClass();
                    if (btClass != null) {
                        deviceClass = btClass.getDeviceClass();
                    }
                    SdmHandler.gLogger.putt("DeviceListActivity: BluetoothDeviceClass: %d\n", deviceClass);
                    // Keyboard-class devices are refused with a toast and the HID-mode dialog
                    // unless one of two ScannerHandler name checks matches. No result is set and
                    // the activity stays open.
                    if (deviceClass == BluetoothClass.Device.PERIPHERAL_KEYBOARD) {

                        boolean needMsg = true;
                        // additional condition for ITAG and Scanfob 2Di.
                        if (ScannerHandler.isDeviceITAG(remoteDevice.getName()) || ScannerHandler.isDeviceScanfob2Di(remoteDevice.getName())) {
                            needMsg = false;
                        }

                        if (needMsg) {
                            ToastSdm.toastInfo(this, String.format(getString(R.string._is_in_hid_mode_please_change_bluetooth_mode_to_connect_to_sdm), remoteDevice.getName()), Toast.LENGTH_LONG);

                            showHidModeDialog(remoteDevice.getName());
                            return;
                        }
                    }
                }


                // A BLE entry from the new list gets its BLE type from its name. When the name is
                // not recognised, the type dialog takes over and finishes the activity itself on
                // OK. A recognised type increments the need-BLE-name counter and writes it to the
                // store. Paired entries keep their type.
                if (selectedDevice.getDeviceType() == 2 && mode == 1) {

                    int bleType = indexForDeviceName(selectedDevice.getDeviceName()); // ble type

                    if (bleType == -1)
                    {
                        showBleTypeChoice(selectedDevice);
                        return;
                    }
                    else {
                        int needRead = accessor.getNeedBleName(selectedDevice) + 1;

                        accessor.setNeedBleName(selectedDevice, needRead);
                        deviceList.updateNeedToReadBleNameInDB(strAddress, needRead);
                    }
                    accessor.setBLEtype(selectedDevice, bleType);
                }
                else if (selectedDevice.getDeviceType() == 4) {

                    // USB entries always go to the type dialog, which finishes on OK; below
                    // Android N nothing further happens and the activity stays open.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        showUsbTypeChoice(selectedDevice);
                    }
                    return;
                }

                // finishing is set before the store update and finish(), so a pass that ends now
                // is not restarted.
                finishing = true;
                // Create the result Intent and include the MAC address
                SdmHandler.gLogger.putt("DeviceListActivity: user selected device '%s' with MAC: %s\n", selectedDevice.getDeviceName(), selectedDevice.getDeviceAddr());

                saveFilterSettings();
                accessor.setActive(selectedDevice, true);

                // Adds the chosen device to the store, or updates the stored record with the same
                // address.
                SioDevice sioDevice = deviceList.getDevice(strAddress);

                if (sioDevice == null) {
                    deviceList.addDevice(selectedDevice);
                }
                else {
                    deviceList.updateDeviceMainValue(selectedDevice);
                }
            }
        }
        else {
            SdmHandler.gLogger.putt("DeviceListActivity: Device onItemClick_custom reason=%d\n", requestReason);
        }

        // Reached both by the store path and by reasons above 0; the address and name come from
        // the tapped list entry.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, selectedDevice.getDeviceAddr());
        intent.putExtra(EXTRA_DEVICE_NAME, selectedDevice.getDeviceName());
        intent.putExtra(EXTRA_REASON, requestReason);

        setResult(RESULT_OK, intent);

        finish();
    }


    /**
     * One row per UsbDeviceName constant in declaration order, so the tapped index maps straight
     * back through names[selectedUsbIndex] in the OK handler.
     */
    protected void showUsbTypeChoice(SioDevice device) {

        UsbDeviceName[] names = UsbDeviceName.values();
        String[] usbDeviceNames = new String[names.length];

        for (int i=0; i<names.length; i++) {
            usbDeviceNames[i] = names[i].toString();
        }

        showUsbChoiceDialog(getString(R.string.select_the_type_of_usb_device_sdm), usbDeviceNames, device);
    }

    /**
     * Rows are a copy of ConstantsSdm.BlE_DEVICE_NAME, with the device's current BLE type passed
     * on; showBleChoiceDialog shifts that index by one.
     */
    protected void showBleTypeChoice(SioDevice device) {

        int currentType = device.getBLEtype();
        String[] bleTypeEnum = ConstantsSdm.BlE_DEVICE_NAME;
        String[] bleTypeNames = new String[bleTypeEnum.length];
        System.arraycopy(bleTypeEnum, 0, bleTypeNames, 0, bleTypeEnum.length);

        showBleChoiceDialog(getString(R.string.select_the_type_of_ble_device_sdm), bleTypeNames, currentType, device);
    }

    /**
     * Shows deviceNames with filterItems as the checked state, and the dialog writes into
     * filterItems directly.
     */
    protected void showFilterChoice() {

        showMultiChoiceDialog(getString(R.string.device_type_filter_sdm), deviceNames);
    }


    /**
     * Returns the BLE type index guessed from the device name, or -1 if unknown.
     */
    public int indexForDeviceName(String name) {

        // Tries the ConstantsSdm.BlE_DEVICE_NAME_READ prefixes in order and keeps the first match.
        // Hard-coded prefixes then override it, and a USL prefix overrides everything. Example: a
        // name starting with EUB gives 16 whatever the table matched, and a null or empty name
        // gives -1. indexOf(...) == 0 checks the same thing as startsWith.
        int index = -1;
        if (name != null && name.length() > 0) {

            for (int i = 0; i < ConstantsSdm.BlE_DEVICE_NAME_READ.length; i++) {
                if (name.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[i])) {
                    index = i;
                    break;
                }
            }

            if (name.startsWith("OPN2006")) {
                index = 5;
            }
            else if (name.startsWith("1862ULE") || name.startsWith("idChamp-1862") || name.startsWith("idC-1862")) {
                index = 8;
            }
            else if (name.startsWith("EUB")) {
                index = 16;
            }
            else if (name.startsWith("WiEx") || name.startsWith("PosiTector")) {
                index = 20;
            }
            else if (name.indexOf("BUL") == 0) {
                index = 1;
            }
            else if (name.indexOf("BBN") == 0) {
                index = 0;
            }

            if (name.startsWith("USL")) {
                index = 2;
            }
        }
        return index;
    }

    /**
     * Start a one-shot timer that restores the filter state.
     */

    public void startCheckTimer ()
    {
        // After 1500 ms, on the UI thread, the task sets filterState back to 1 or 0 from
        // filterEnabled, clears checking, and cancels the task and checkTimer. checkTimer must be
        // created before this call, as addFilteredAddress does. Scheduling on a cancelled Timer
        // throws IllegalStateException, which is caught and logged.
        checking = true;

        checkTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post( () -> {

                    setFilterState(filterEnabled? 1: 0);
                    stopCheckTimer();

                    checkTimer.cancel();
                    checkTimer.purge();
                });
            }
        };
        try {
            SdmHandler.gLogger.putt("DeviceListActivity: schedule timer\n");
            checkTimer.schedule(checkTask, 1500, 1);
        }
        catch (Exception e) {
            SdmHandler.gLogger.putt("DeviceListActivity: doTimerTask_check: Exception: %s\n", e.getMessage());
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The button label, title and checkbox value are read before setContentView replaces the
        // views, then written back to the new ones.
        String lbl = scanButton.getText().toString();
        String title =  (String) getTitle();
        scanAll = scanAllCheck.isChecked();
        setContentView(R.layout.device_list_sdm);

        setupToolbar();
        setupPairedList(false);
        setupNewDevicesList();

        scanButton = findViewById(R.id.button_scan);
        scanButton.setText(lbl);

        // This listener differs from onCreate's: state -1 shows a toast, and any other state
        // besides 1 only sets bluetoothPending without asking to enable Bluetooth.
        scanButton.setOnClickListener(v -> {
            int btState = UtilsSDM.getBluetoothState(getApplicationContext());

            if (btState == 1) {
                if (scanState == 0) {
                    sendFilterMessage();
                }
                stoppedByUser = (scanState > 0);
                startScan();
            }
            else if (btState == -1) {
                SdmHandler.gLogger.putt("DeviceListActivity:scanButton.unable to get default bluetooth adapter\n");
                ToastSdm.toastInfo(getApplicationContext(), getResources().getString(R.string.unable_to_get_default_bluetooth_adapter_sdm), Toast.LENGTH_SHORT);
            }
            else {
                bluetoothPending = true;
            }

        });


        scanAllCheck = findViewById(R.id.chBoxScanAll);
        scanAllCheck.setChecked(scanAll);

        initBluetooth();

        ignoredLabel = findViewById(R.id.ignored_devices);
        ignoredLabel.setOnClickListener(v -> openIgnoredList());
        pairedTitle = findViewById(R.id.title_paired_devices);
        newTitle = findViewById(R.id.title_new_devices);

        updateCountLabels();

        if (discoveryCount >= 0) {
            View discoveredTitle = findViewById(R.id.lt_new_devices);

            if (discoveredTitle != null) {
                discoveredTitle.setVisibility(View.VISIBLE);
            }
        }

        setTitle(title);

        invalidateOptionsMenu();


        if (scanState == 1) {
            progressSpinner.setVisibility(View.VISIBLE);
        }
        else {
            progressSpinner.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Menu entries act on the paired row under the long press. Forget goes through a confirm
     * dialog, so the count update right after it runs before any removal; the dialog updates the
     * count again. Ignore appends the address, saves the list and rebuilds pairedDevices, which
     * drops the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        if (id == R.id.delete) {

            askForgetDevice(info.position);
            updateCountLabels();
        }
        else if (id == R.id.addtoignore) {

            SioDevice dev = pairedAdapter.getItem(info.position);
            String strAddr = dev.getDeviceAddr();
            ignoredAddresses.add(strAddr);
            saveIgnoreList();
            refreshPairedDevices();


        }
        else if (id == R.id.showignorelist)
        {
            openIgnoredList();
        }
        return true;
    }


    /**
     * Activity Create
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters here: filterItems is sized before loadPreferences fills it; deviceList and
        // ignoredAddresses exist before refreshPairedDevices reads them; the adapters wrap
        // pairedDevices after it is filled; and scanAllCheck is found before startScan reads it.
        boolean hasPermissions = true;
        super.onCreate(savedInstanceState);
        SdmHandler.gLogger.putt("DeviceListActivity: onCreate1\n");
        // Set up the window layout
        setContentView(R.layout.device_list_sdm);

        final Intent intent = getIntent();

        //get Intent parameters
        requestReason =intent.getIntExtra(EXTRA_REASON, -1);
        remoteAddress = intent.getStringExtra(EXTRA_BLUESNAP_REMOTE_ADDRESS);

        String sTitle = intent.getStringExtra(EXTRA_TITLE);
        // An absent or empty EXTRA_TITLE falls back to select_device_sdm; this title is used
        // whenever requestReason is not -1.
        title = (sTitle != null && sTitle.length() != 0) ? sTitle : getResources().getString(R.string.select_device_sdm);

        if (remoteAddress == null)
        {
            remoteAddress = "";
        }
        SdmHandler.gLogger.putt("DeviceListActivity: Intent: iReason=%d sTitle=%s BlueSnapRemoteAddr=%s\n", requestReason, title, remoteAddress);

        setupToolbar();

        accessor = SioDeviceAccessorMain.getDevice();
        filteredAddresses = new ArrayList<>();
        initDeviceNames();

        filterItems = new boolean[deviceNames.length];

        loadPreferences(true);

        deviceList = DeviceListSingleton.getInstance();

        sdmHandler = SdmSingleton.getInstance();
        sdmHandler.setCallbacksDiscoverUSB(this);

        if (bluetoothAdapter == null && UtilsSDM.isBluetoothPresent()) {
            bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this);
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            SdmHandler.gLogger.putt("DeviceListActivity: Toast: %s\n",getResources().getString(R.string.ble_not_supported_sdm));
            ToastSdm.toastInfo(getApplicationContext(), getResources().getString(R.string.ble_not_supported_sdm), Toast.LENGTH_SHORT);
        }

        // Set result CANCELED in case the user backs out
        intent.putExtra(EXTRA_REASON, requestReason);
        // Default result, so backing out reports RESULT_CANCELED with the reason.
        setResult(Activity.RESULT_CANCELED, intent);

        if (bluetoothAdapter == null) {
            SdmHandler.gLogger.putt("DeviceListActivity: unable to get default bluetooth adapter\n");
            ToastSdm.toastInfo(getApplicationContext(), getResources().getString(R.string.unable_to_get_default_bluetooth_adapter_sdm), Toast.LENGTH_SHORT);
        }

        emptyView = new TextView(this);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);

        pairedTitle = findViewById(R.id.title_paired_devices);
        newTitle = findViewById(R.id.title_new_devices);
        ignoredLabel = findViewById(R.id.ignored_devices);

        ignoredLabel.setOnClickListener(v -> openIgnoredList());

        ignoredAddresses = new ArrayList<>();
        loadIgnoreList();


        // Runtime permission checks exist from API 23; earlier versions keep hasPermissions true.
        // Without permissions, paired-list setup and the first scan wait for
        // BluetoothPermissionsGranted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View frame = findViewById(R.id.paired_devices);
            permissionChecker = new CheckPermissionsBluetooth(this, frame, this);
            hasPermissions = permissionChecker.checkListOfPermissions();
        }

        if (hasPermissions) {
            initBluetooth();
            refreshPairedDevices();
        }

        // Initialize array adapter for paired devices
        pairedAdapter = new DeviceAdapter(this, pairedDevices, 0);
        newDevicesAdapter = new DeviceAdapter(this, newDevices, 1);

        // deviceList receives the same pairedDevices object that pairedAdapter draws from.
        deviceList.setPairedAndKnownList(pairedDevices);

        setupPairedList(true);
        setupNewDevicesList();

        connectionFilter = new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
        connectionReceiver = new SdmBcastReceiver();

        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, connectionFilter);


        scanButton = findViewById(R.id.button_scan);

        // With Bluetooth on, a tap toggles the scan, and stoppedByUser becomes true only when the
        // tap stops a running scan, which keeps onScanBluetoothFinished from restarting. Any other
        // state marks the scan pending and asks to enable Bluetooth, which leads to
        // onActivityResult with code 30.
        scanButton.setOnClickListener(v -> {
            SdmHandler.gLogger.putt("DeviceListActivity: TAP on button_scan\n");
            int btState = UtilsSDM.getBluetoothState(getApplicationContext());
            if (btState == 1) {
                if (scanState == 0) {
                    sendFilterMessage();
                }
                stoppedByUser = (scanState > 0);
                startScan();
            }
            else {
                bluetoothPending = true;
                askToEnableBluetooth();
            }
        });

        scanAllCheck = findViewById(R.id.chBoxScanAll);
        scanAllCheck.setChecked(scanAll);

        UtilsSDM.bShowLocationDialog = false;
        UtilsSDM.checkisLocationEnabled(this, true);

        if (hasPermissions) {
            if (UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
                startScan();
            } else {
                bluetoothPending = true;
            }
        }
        // onShowActivity(2, 1) here is matched by onShowActivity(2, 0) in onDestroy.
        CallbacksSender.getInstance().onShowActivity(2,1);

        SdmHandler.gLogger.putt("DeviceListActivity: onCreate2\n");
    }


    /**
     * Also re-finds progressSpinner, since it belongs to the inflated layout;
     * onConfigurationChanged relies on this after setContentView. requireNonNull throws if no
     * support action bar was set.
     */
    void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);

        progressSpinner = findViewById(R.id.progress_spinner);
    }


    /**
     * The menu is inflated only when the row's address is in the store, so bonded devices that
     * were never stored get no context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        String name = pairedAdapter.getItem(info.position).getDeviceName();
        String address = pairedAdapter.getItem(info.position).getDeviceAddr();

        SioDevice dev = deviceList.getDevice(address);

        if (dev != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.device_list_context_sdm, menu);
            menu.setHeaderTitle(pairedAdapter.getItem(info.position).getDeviceName());
        }

    }


    /**
     * Runs again after every invalidateOptionsMenu, pointing filterBadge and filterIcon at the new
     * action view. A click on a custom action view does not reach onOptionsItemSelected by itself,
     * so it is forwarded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device_list_menu_sdm, menu);

        MenuItem menuItem = menu.findItem(R.id.action_filter);
        View filterActionView = menuItem.getActionView();

        filterBadge = filterActionView.findViewById(R.id.filtered_badge);
        filterIcon = filterActionView.findViewById(R.id.icon_filter);
        updateFilterIcon();
        updateFilterBadge();
        // Handle click
        filterActionView.setOnClickListener(v -> {
            onOptionsItemSelected(menuItem);
        });

        return true;
    }


    /**
     * With requestReason 0 or more, the caller is told the chosen address and name, or empty
     * strings when nothing was chosen. Discovery, the USB callback, all three timers and the
     * receiver are then released. finishing is set so a late pass end does not restart discovery.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        finishing = true;
        String strMac = "";
        String name = "";
        if (selectedDevice != null) {
            strMac = selectedDevice.getDeviceAddr();
            name = selectedDevice.getDeviceName();
        }

        if(requestReason >= 0) {
            SdmHandler.gLogger.putt("DeviceListActivity: onDestroy. reason=%d address=%s name=%s\n", requestReason, strMac, name);
            CallbacksSender.getInstance().onDiscoverListActivity(strMac, name, requestReason);
        }

        SdmHandler.gLogger.putt("DeviceListActivity: onDestroy1\n");
        unregisterForContextMenu(findViewById(R.id.paired_devices));



        if (sdmHandler != null) {
            sdmHandler.stopDiscoverBluetooth();
            sdmHandler.setCallbacksDiscoverUSB(null);
        }

        stopCheckTimer();
        stopNoDevicesTimer();
        stopDiscoverTimer();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);

        CallbacksSender.getInstance().onShowActivity(2,0);
        SdmHandler.gLogger.putt("DeviceListActivity: onDestroy2\n");
    }


    //iSdmCallbackDiscoverBluetooth impl
    @Override
    public void onFoundBluetoothDevice(BluetoothDevice device, int rssi) {
        onDeviceFound(device, rssi);
    }

    //iSdmCallbackDiscoverBluetooth impl
    @Override
    public void onErrorBluetoothDiscover(String reason) {
    }

    //iSDMCallbackDiscoverUSB impl
    @Override
    public void onFoundUSBDevice(UsbDevice device) {
        // Lists an attached USB device in the new list unless its address is already in either
        // list. The serial number is read only where permitted, as in onDeviceItemClick. If the
        // store already has the address and its BLE name differs from the USB name, the stored BLE
        // name is updated.
        String strDeviceName = "";
        String strDeviceSN = "";
        String strDeviceAddress = "";
        boolean isActive = true;

        SioDevice currentDevice =null;
        currentDevice = pairedDevices.get(SioUSBUtils.getUSBDeviceAddress(device));

        if (currentDevice != null) {
            SdmHandler.gLogger.putt("USB Device already in paired list: (%s)\n", device.getDeviceName());
        }
        else if (device != null && newDevices.get(SioUSBUtils.getUSBDeviceAddress(device)) == null) {

            strDeviceName = SioUSBUtils.getUSBDeviceName(device);

            strDeviceAddress = SioUSBUtils.getUSBDeviceAddress(device);

            SdmHandler.gLogger.putt("Add USB device to new device list: (%s)\n", strDeviceName);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean hasPermissions = false;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    UsbManager usbMgr = (UsbManager)this.getSystemService(Context.USB_SERVICE); //Context.USB_SERVICE =  For access to USB devices (as a USB host)
                    hasPermissions = usbMgr != null && usbMgr.hasPermission(device);
                } else {
                    hasPermissions = true;
                }
                if(hasPermissions) {
                    strDeviceSN = device.getSerialNumber();
                }
            }

            // On one Build.MODEL value, addresses that an sdmHandler check accepts are logged and
            // left out of the list.
            if (Build.MODEL.contains("Nomad 5")) {
                if (sdmHandler.isTrimbleDevice(strDeviceAddress)) {
                    strDeviceName += "\n" + strDeviceName;
                    SdmHandler.gLogger.putt("***** Found device %s. return *****\n", strDeviceName);
                    return;
                }
            }
            // Type 4 is the code getView labels usb_sdm and that onDeviceItemClick routes to the
            // USB type dialog; the BLE index and RSSI are -1.
            SioDevice sDevice = new SioDevice(strDeviceName, strDeviceAddress, strDeviceSN, 4, -1, isActive, -1);
            sDevice.setUsbDevice(device);
            newDevices.add(sDevice);

            newDevicesAdapter.notifyDataSetChanged();
            newTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), newDevices.size()));


            SioDevice dev = deviceList.getDevice(strDeviceAddress);
            if (dev != null) {
                String oldName = dev.getBleName();
                if (oldName.equals(strDeviceName) == false) {
                    SdmHandler.gLogger.putt("DeviceList.Update device UsbName[%s]:\nold:%s\nnew:%s \n", strDeviceAddress, oldName, strDeviceName );
                    accessor.setBleName(dev, strDeviceName);
                }
            }

        }
    }

    //iSDMCallbackDiscoverUSB impl
    @Override
    public void onLostUSBDevice(UsbDevice device) {

    }


    /**
     * Returns false for a position beyond pairedDevices, so the long press is not consumed;
     * otherwise it returns true, even when removal is refused.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int position, long arg3) {
        return askForgetDevice(position);
    }



    /*
    * Menu settings
     */


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        // Home finishes with the RESULT_CANCELED default set in onCreate. The filter action flips
        // filterEnabled, resets filterState to match, and opens the type dialog only when turning
        // filtering on; turning it off leaves filterItems as they are.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_filter) {

            filterEnabled = !filterEnabled;
            setFilterState(filterEnabled ? 1 : 0);
            if (filterEnabled) {
                showFilterChoice();
            }
            updateFilterBadge();
            invalidateOptionsMenu();
            return true;

        }  else if (id == R.id.unpair_devices) {
            SdmHandler.gLogger.putt("DeviceListActivity: unpair_devices\n");
            openUnpairList();
            return true;
        }
        else if (id == R.id.open_bluetoot_info) {
            SdmHandler.gLogger.putt("DeviceListActivity: open_bluetooth_info\n");
            showBluetoothInfoDialog();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Saves the filter settings and stops any filter check, so its task does not fire while the
     * activity is paused.
     */
    @Override
    public void onPause() {
        SdmHandler.gLogger.putt("DeviceListActivity: onPause\n");
        saveFilterSettings();
        stopCheckTimer();
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer.purge();
        }
        super.onPause();
    }


    /**
     * Forwards the result to permissionChecker, which onCreate creates on API 23 and later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Reloads filterEnabled, filterState, filterItems and the scanAll field from preferences; the
     * scan-all checkbox itself is not touched.
     */
    @Override
    public void onResume() {
        SdmHandler.gLogger.putt("DeviceListActivity: onResume\n");
        loadPreferences(false);
        super.onResume();
    }


    //iSdmCallbackDiscoverBluetooth impl
    @Override
    public void onScanBluetoothFinished(int mode) {
        ScannerHandler.gLogger.putt("DeviceListActivity.onScanBluetoothFinished(mode %d)\n", mode);
        // Discovery restarts itself after each pass unless the activity is finishing or the user
        // pressed Stop (stoppedByUser). scanState is reset first, so the doDiscovery2 call below
        // takes the start branch. It also does not count as a stop in discoveryCount.
        scanState = 0;

        if (!finishing && !stoppedByUser) {
            // keep discovering, alternating the discovery mode when scanning all
            if (scanAllCheck.isChecked()) {
                // With the box ticked, passes alternate between modes 1 and 2: a finished mode-1
                // pass starts mode 2, and any other pass starts mode 1. With the box unticked
                // startScan is used, which also empties the new list at the start of each pass.
                if (mode == 1) {
                    doDiscovery2(2);
                }
                else {
                    doDiscovery2(1);
                }
            }
            else {
                startScan();
            }
        }
        else {
            // A stopped pass restores the title rule of updateEmptyState and the scan label, then
            // onDiscoveryFinished resets the per-pass state.
            if (requestReason == -1) {
                setTitle(getResources().getString(R.string.select_device_sdm));
            }
            else {
                setTitle(title);
            }
            scanButton.setText(getResources().getString(R.string.button_scan_sdm));
            onDiscoveryFinished(true);
        }
    }


    /**
     * Forgets the paired entry at position after confirmation. If the stored record is in state 2
     * or 3, only a toast is shown. The OK handler removes the entry by address from both lists and
     * from the store.
     */
    boolean askForgetDevice(final int position) {

        if (position < pairedDevices.size()) {

            SioDevice sioDevice = pairedDevices.get(position);
            final String strMac = sioDevice.getDeviceAddr();
            String strName = sioDevice.getDeviceName();
            SioDevice storedDevice = deviceList.getDevice(strMac);
            if(storedDevice != null && (storedDevice.getDeviceState() == 3 || storedDevice.getDeviceState() == 2)) {
                ToastSdm.toastInfo(this, R.string.please_disc_dev_to_remove_it_from_list_sdm, Toast.LENGTH_LONG);
            } else {
                final SioDevice sdmDevice = sioDevice;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.remove_device_from_db_sdm);

                final String str = String.format(getString(R.string.forget_this_device_sdm), strName, strMac);

                alertDialog.setMessage(str);
                alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    SdmHandler.gLogger.putt("DeviceListActivity: %s = %B\n", str, Boolean.TRUE);
                    String id = sdmDevice.getDeviceAddr();

                    // Removes by address; the list may be re-sorted while the dialog is open.
                    pairedDevices.remove(id);

                    // delete from new list
                    newDevices.remove(id);
                    deviceList.deleteDevice(id);

                    pairedAdapter.notifyDataSetChanged();
                    newDevicesAdapter.notifyDataSetChanged();

                    updateCountLabels();
                });

                alertDialog.setNegativeButton(android.R.string.no, (dialog, which) -> {
                    SdmHandler.gLogger.putt("DeviceListActivity. %s = %B\n", str, Boolean.FALSE);
                });
                alertDialog.show();
            }

            return true;
        }

        return false;
    }


    /**
     * check filter list
     */
    boolean isFilteredIn(String deviceName, int deviceType) {

        // BLE names are tried against ScannerHandler checks in a set order, and the first match
        // gives the filterItems index; type 1 has one check. With no match, detectScannerType and
        // convertTypeToIndex give the index, 46 when unknown. Example: a BLE name that no check
        // accepts and that detectScannerType maps to 25 gives index 9, which is shown under the
        // default settings.
        if (filterEnabled == false) {
            return true;
        }
        boolean bResult = false;
        int index = -1;
        int detectScanerType = -1;

        if (deviceType == 2) {
            if (ScannerHandler.isDeviceSUH(deviceName)) {
                index = 0;
            } else if (ScannerHandler.isDeviceSNF(deviceName)) {
                index = 1;
            } else if (ScannerHandler.isDeviceSU2(deviceName)) {
                index = 2;
            } else if (ScannerHandler.isDeviceRS4(deviceName)) {
                index = 14;
            } else if (ScannerHandler.isDeviceRS3(deviceName)) {
                index = 15;
            } else if (ScannerHandler.isDeviceEUA(deviceName)) {
                index = 17;
            } else if (ScannerHandler.isDeviceEUB4(deviceName)) {
                index = 18;
            } else if ( ScannerHandler.isDeviceDB9(deviceName) || ScannerHandler.isDeviceBlueSnapRTS(deviceName) || ScannerHandler.isDeviceCfRu5103(deviceName) ) {
                index = 19;
            } else if (ScannerHandler.isDeviceNF2(deviceName)) {
                index = 21;
            } else if (ScannerHandler.isDeviceDX1(deviceName)) {
                index = 22;
            } else if (ScannerHandler.isDeviceCfRu5103(deviceName)) {
                index = 23;
            } else if (ScannerHandler.isDeviceBlueSnapRTS(deviceName)) {
                index = 24;
            } else if (ScannerHandler.isDeviceITAG(deviceName))
            {
                index = 25;

            } else if (ScannerHandler.isDeviceCfRu5106(deviceName)) {
                index = 37;
            } else if (ScannerHandler.isDeviceCfRu5109(deviceName)) {
                index = 38;
            } else if (ScannerHandler.isDeviceCfRu5000(deviceName)) {
                index = 39;
            } else if (ScannerHandler.isDeviceCfRu5102(deviceName)) {
                index = 40;
            } else if (ScannerHandler.isDeviceCfRu5202(deviceName)) {
                index = 41;

            } else if (ScannerHandler.isDeviceNF4(deviceName)) {
                index = 42;
            } else if (ScannerHandler.isDeviceEziWeighScale(deviceName)) {
                index = 43;
            }

        } else if (deviceType == 1) {
            if (ScannerHandler.isDeviceRS3_SPP(deviceName)) {
                index = 16;
            }
        }

        if (index == -1) {
            detectScanerType = ScannerHandler.detectScannerType(deviceName, (deviceType == 2));
            index = convertTypeToIndex(detectScanerType);
        }

        // An index outside 0 to 46 hides the device.
        if (index >= 0 && filterItems.length > index) {
            bResult = filterItems[index];
        }

        SdmHandler.gLogger.putt("DeviceListActivity: CheckDeviceFilter.[%s] detectScannerType:%d ListType:%d result:%B\n", deviceName, detectScanerType, index, bResult);
        return bResult;
    }


    private void addFilteredAddress(String strAddress) {

        // needStart is true only for an address not hidden before. Example: three new addresses
        // hidden within 1.5 s raise the badge to 3 but start one check, because checking stays
        // true until the check task ends.
        boolean needStart = false;
        if (filteredAddresses.indexOf(strAddress) == -1) {
            filteredAddresses.add(strAddress);
            needStart = true;
            SdmHandler.gLogger.putt("DeviceListActivity: Add device to filter(%d): %s\n", filteredAddresses.size(), strAddress);

            updateFilterBadge();
        }
        // if added this ble address and no filter is running now
        // then run filter check
        if(!checking && needStart) {
            // startCheckTimer sets the state back to 1 or 0 after 1500 ms. checkTimer is created
            // fresh here because the previous one was cancelled.
            setFilterState(2);
            checkTimer = new Timer();

            startCheckTimer();
        }

    }

    /**
     * Applies the current filter to the new list; walking from the end keeps removals from
     * shifting entries not yet checked. USB entries are tested too, with their type 4.
     */
    void clearFilteredDevices() {

        String deviceName;

        if (newDevices.size() > 0) {
            for (int i=newDevices.size()-1; i>=0; i--) {
                deviceName = newDevices.get(i).getDeviceName();
                if (isFilteredIn(deviceName, newDevices.get(i).getDeviceType()) == false) {
                    SdmHandler.gLogger.putt("DeviceListActivity: ClearFilterDevice.Remove:%s\n", deviceName);
                    newDevices.remove(i);
                }
            }
        }

        newDevicesAdapter.notifyDataSetChanged();
        newTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), newDevices.size()));
    }


    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when it is not
     * found. Only showFilterAnimation uses it.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }



    /**
     * Defaults, used when a key is absent, are true for indexes 0 to 11 and 13 to 18 and false for
     * 12 and 19 to 46; setDefaultFilterItems uses the same ranges. filterItems must be allocated
     * first, which onCreate does. setFilterState rebuilds the menu so the icon matches at once.
     */
    private void loadPreferences(boolean loadAll) {

        SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        filterEnabled = perf.getBoolean("enable_device_filter", false);

        // set icon right now
        if (filterEnabled) {
            filterState = 1;
        }
        else {
            filterState = 0;
        }
        setFilterState(filterState);

        for (int i=0; i<filterItems.length; i++) {
            String strName  = String.format("filter_item%d",i );
            boolean defValue = false;

            if ((i >= 0 && i <= 11) || (i >= 13 && i <= 18)) {
                defValue = true;
            }
            filterItems[i] = perf.getBoolean(strName, defValue);
        }

        scanAll = perf.getBoolean("scan_all", false);
    }


    /**
     * Resets per-pass state after a stopped pass: the hidden addresses and badge, the scan label,
     * stoppedByUser and the discovery timestamps, so the next redraw drops every green highlight.
     * The lists themselves keep their entries.
     */
    private void onDiscoveryFinished(boolean bDisableFilter) {

        SdmHandler.gLogger.putt("DeviceListActivity: Discovery finished, number of discovery attempts: %d\n", discoveryCount);


        filteredAddresses.clear();
        updateFilterBadge();

        scanButton.setText(R.string.button_scan_sdm);
        stoppedByUser = false;

        discoveredExts.clear();

        pairedAdapter.notifyDataSetChanged();
        newDevicesAdapter.notifyDataSetChanged();

        newTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), newDevices.size()));

        progressSpinner.setVisibility(View.INVISIBLE);
    }

    private void onConnectionStateChanged(String deviceAddress, int newState) {


        pairedAdapter.notifyDataSetChanged();

    }


    /**
     * special proceed discovered item.
     */

    private void onDeviceFound(BluetoothDevice device, int rssi) {

        // Handles one discovery report. Reports are dropped while stopped or for ignored
        // addresses, and a missing name is looked up through getRemoteDevice. Only reports with
        // both an address and a name continue. Paired devices get RSSI, name and type updates in
        // the list entry and the store; other devices are added to the new list if the filter lets
        // them through.
        boolean needUpdate = false;

        String strMac = device.getAddress();

        if (scanState == 0) {
            SdmHandler.gLogger.putt("DeviceListActivity: --- We are in Stop. Not need the device: %s ---\n", strMac );
            return;
        }

        // Ignored addresses are dropped before any counting, so they never raise foundCount.
        int index = ignoredAddresses.indexOf(strMac);
        if (index != -1) {

            SdmHandler.gLogger.putt("DeviceListActivity: --- Device in ignore list: %s ---\n", strMac );
            return;
        }
        String strName = device.getName();

        String strDeviceType = "";

        BluetoothClass btClass = device.getBluetoothClass();

        int nMajorDeviceClass = -1;
        int nDeviceClass = -1;
        if (btClass != null) {
            nMajorDeviceClass = btClass.getMajorDeviceClass();
            nDeviceClass = btClass.getDeviceClass();
        }

        strDeviceType = majorClassName(nMajorDeviceClass);
        SdmHandler.gLogger.putt("########FoundBluetoothDevice. DeviceType =%s #########\n", strDeviceType);

        // A report without a name gets one more try from the adapter's record of the address; if
        // that is also missing, the report ends in the unnamed branch at the bottom.
        if (strName == null && strMac != null) {
            if (bluetoothAdapter != null) {
                BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(strMac);
                strName = remoteDevice.getName();
                if (strName != null && strName.length() != 0) {
                    SdmHandler.gLogger.putt("DeviceListActivity: Oh eee! we have found name of device[%s]: %s\n", strMac, strName);
                }

            }
        }

        long timestamp = System.currentTimeMillis();

        // foundCount counts each report that passes here, repeats included, before the 500 ms
        // throttle below.
        if (strMac != null && strMac.length() > 0 && strName != null && strName.length() > 0) {

            foundCount++;

            SioDevice pairedDevice = pairedDevices.get(strMac);
            // On the first report for a paired entry, its discover time is written to the entry
            // and the store and the list is re-sorted; later reports only raise its found count.
            if (pairedDevice != null) {
                //it was found first.
                if (pairedDevice.getNumFound() == 0) {
                    accessor.setDiscoverTime(pairedDevice, timestamp);
                    deviceList.updateDiscoverTime(strMac, timestamp);
                    Collections.sort(pairedDevices, comparator);
                }
                pairedDevice.IncrementNumFound();
            }


            SioDeviceExt discoveredDevice = discoveredExts.get(strMac);
            // Update discover time
            SioDevice sioDevice;
            if (discoveredDevice == null) {
                if (pairedDevice != null) {
                    discoveredExts.add(new SioDeviceExt(pairedDevice, timestamp));
                    SdmHandler.gLogger.putt("DeviceListActivity: Update mPairedDeviceList with discovered device\n");
                }
                else {
                    sioDevice = new SioDevice(device.getName(), device.getAddress(), "", -1, -1, true, rssi);

                    discoveredExts.add(new SioDeviceExt(sioDevice, timestamp));
                }

            }
            else {
                // Repeat reports within 500 ms of the previous one for an address only move the
                // timestamp and stop. Example: with reports at 0, 300 and 900 ms, the one at 300
                // is dropped and the one at 900 is handled, because it is 600 ms after 300.
                if (timestamp  < (discoveredDevice.discoverTime + 500)) {
                    discoveredDevice.discoverTime = timestamp;
                    return;
                }
                discoveredDevice.discoverTime = timestamp;
            }

            int type = -1;//device type.

            if (pairedDevice != null) {

                SdmHandler.gLogger.putt("DeviceListActivity: Device already in paired list: (%s)%s rssi:%d\n", strName, strMac, rssi);
                //fix name of device
                SioDevice dbDevice = deviceList.getDevice(strMac);

                // An RSSI of -1 means no reading and is not stored. The stored record gets the
                // RSSI too, so getView, which prefers the stored record, shows the value.
                if (rssi != -1) {
                    accessor.setRSSI(pairedDevice, rssi);

                    if (dbDevice != null) {
                        //only for UI
                        accessor.setRSSI(dbDevice, rssi);
                    }
                }

                // A stored record with no name receives the discovered name as its BLE name.
                if (dbDevice != null && (dbDevice.getDeviceName() == null || dbDevice.getDeviceName().length() == 0)) {
                    SdmHandler.gLogger.putt("DeviceListActivity: DeviceList.Update device BleName[%s]: %s\n", strMac, strName);
                    accessor.setBleName(dbDevice, strName);

                }

                // When the reported type differs, the type and name are written to both the list
                // entry and the stored record, since getView draws from the stored record when
                // there is one.
                type = UtilsSDM.isBLEDevice(device);
                int currentType = pairedDevice.getDeviceType();
                if (type != currentType) {

                    SdmHandler.gLogger.putt("DeviceListActivity: DeviceList.Update device type[%s]: %d -> %d\n", strMac, currentType, type);

                    accessor.setDeviceType(pairedDevice, type);
                    if (dbDevice != null) {
                        accessor.setDeviceType(dbDevice, type);
                    }

                    String newStrName = device.getName();
                    String oldStrName = pairedDevice.getDeviceName();
                    if (newStrName.equals(oldStrName) == false) {

                        SdmHandler.gLogger.putt("DeviceListActivity: DeviceList.Update device name[%s]: %s -> %s\n", strMac, oldStrName, newStrName);
                        accessor.setDeviceName(pairedDevice, newStrName);
                        if (dbDevice != null) {
                            accessor.setDeviceName(dbDevice, newStrName);
                        }
                    }
                }

                // Paired devices never go into the new list; the paired row is redrawn and the
                // report ends here.
                pairedAdapter.notifyDataSetChanged();

                return;
            }

            int majorDeviceClass = -1;

            btClass = device.getBluetoothClass();
            if (btClass != null) {
                majorDeviceClass = btClass.getMajorDeviceClass();
                nDeviceClass = btClass.getDeviceClass();
            }
            type = UtilsSDM.isBLEDevice(device);
            // PERIPHERAL_KEYBOARD is the keyboard device class, the one
            // onDeviceItemClick also checks. Such devices get type 11, which the adapter labels
            // with the HID string.
            if (nDeviceClass == BluetoothClass.Device.PERIPHERAL_KEYBOARD) {
                type = 11;
            }

            // Add the name and address to an array adapter to show in a ListView
            if (isDeviceListed(newDevices, strMac, strName) ||
                    ((scanAllCheck.isChecked() || majorDeviceClass == BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED) && !scanAllCheck.isChecked())) {
                // The listing test above reduces to: the address is already in the new list, or
                // scan-all is unchecked and majorDeviceClass equals AUDIO_VIDEO_UNCATEGORIZED. Either
                // way no entry is added; an existing entry only gets its discover time and RSSI
                // refreshed.
                needUpdate = false;
                if (rssi != -1) {
                    SioDevice sameDevice = newDevices.get(strMac);
                    if (sameDevice != null) {
                        accessor.setDiscoverTime(sameDevice, timestamp);
                        needUpdate = true;
                        accessor.setRSSI(sameDevice, rssi);
                    }
                }
            } else {
                SdmHandler.gLogger.putt("DeviceListActivity: Discovered device: (%s)%s DeviceType=%d [device class: %d]\n", strName, strMac, type, nDeviceClass);

                // Devices the filter hides are only recorded for the badge, not added, so later
                // reports for them come back to this point; addFilteredAddress ignores addresses
                // it already holds.
                if (isFilteredIn(strName, type) == false) {

                    SdmHandler.gLogger.putt("DeviceListActivity: --- Filter return ---\n");
                    addFilteredAddress(strMac);
                    return;
                }

                // The new entry keeps the reported RSSI and the discover time, and is active with
                // BLE index -1.
                sioDevice = new SioDevice(device.getName(), device.getAddress(), "", type, -1, true, rssi);
                accessor.setDiscoverTime(sioDevice, timestamp);
                newDevices.add(sioDevice);

                needUpdate = true;

            }


            if (needUpdate) {

                newDevicesAdapter.notifyDataSetChanged();
                newTitle.setText(String.format("%s [%d]", getResources().getString(R.string.title_other_devices_sdm), newDevices.size()));
            }

        }
        else {
            // Reports missing an address or a name set foundUnnamed and are only logged; they do
            // not count toward foundCount.
            foundUnnamed = true;

            if (strName == null) {
                strName = "null";
            }
            if (strMac == null) {
                strMac = "null";
            }

            SdmHandler.gLogger.putt("***** DeviceListActivity:found device without Name or Address: Addr:%s  Name:%s  *****\n", strMac, strName);
        }

    }

    /**
     * Fills the 47 filter labels. Positions 0 to 2, 14, 15, 17, 18 and 19 copy
     * ConstantsSdm.BlE_DEVICE_NAME entries, and the rest are literal strings. The positions must
     * keep matching isFilteredIn, convertTypeToIndex and the default ranges in loadPreferences.
     */
    void initDeviceNames() {
        deviceNames[0] = ConstantsSdm.BlE_DEVICE_NAME[0];
        deviceNames[1] = ConstantsSdm.BlE_DEVICE_NAME[1];
        deviceNames[2] = ConstantsSdm.BlE_DEVICE_NAME[2];
        deviceNames[3] = "Scanfob® qid (aka qID-mini)";
        deviceNames[4] = "Scanfob® 2006-LE";
        deviceNames[5] = "Scanfob® 2006-SPP";
        deviceNames[6] = "Scanfob® BB2 HF/Ni/UHF/Ui";
        deviceNames[7] = "Scanfob® 4000i";
        deviceNames[8] = "Scanfob® 2002i";
        deviceNames[9] = "Scanfob® CS3070";
        deviceNames[10] = "Scanfob® 3002i (OPN-3002i)";
        deviceNames[11] = "idChamp® 1128";
        deviceNames[12] = "idChamp® 1153";
        deviceNames[13] = "idChamp® 1862";
        deviceNames[14] = ConstantsSdm.BlE_DEVICE_NAME[7];
        deviceNames[15] = ConstantsSdm.BlE_DEVICE_NAME[3];
        deviceNames[16] = "idChamp® RS3 SPP";
        deviceNames[17] = ConstantsSdm.BlE_DEVICE_NAME[6];
        deviceNames[18] = ConstantsSdm.BlE_DEVICE_NAME[16];
        deviceNames[19] = ConstantsSdm.BlE_DEVICE_NAME[4] + " or RTS or RSA";
        deviceNames[20] = "Leica DISTO";
        deviceNames[21] = "idChamp® NF2 BLE";
        deviceNames[22] = "idChamp® DX1";
        deviceNames[23] = "idChamp® Ultra-RSA";
        deviceNames[24] = "BlueSnap BLE RTS";
        deviceNames[25] = "iTag beacon";
        deviceNames[26] = "BlueSnap GPS";
        deviceNames[27] = "WiSnap bridge";
        deviceNames[28] = "Remote BlueSnap bridge";
        deviceNames[29] = "CHS7";
        deviceNames[30] = "KDC200/KDC300";
        deviceNames[31] = "Acme";
        deviceNames[32] = "vWand";
        deviceNames[33] = "IP30";
        deviceNames[34] = "Digiweigh DWP 101";
        deviceNames[35] = "Digiweigh DWP 102";
        deviceNames[36] = "Prime Scales PS-IN101";
        deviceNames[37] = "idChamp® IDC-U5106";
        deviceNames[38] = "idChamp® IDC-U5109";
        deviceNames[39] = "idChamp® IDC-U5000";
        deviceNames[40] = "idChamp® IDC-U5102";
        deviceNames[41] = "idChamp® IDC-U5202";
        deviceNames[42] = "idChamp® NF4";
        deviceNames[43] = "EziWeight Scales";
        deviceNames[44] = "PosiTector";
        deviceNames[45] = "Scanfob® PX-20";
        deviceNames[46] = "Show unknown device types";

    }

    /**
     * Linear search by address. On a hit it fills in a missing name with the reported one and
     * returns true. A null or empty address, a null list or any exception during the search gives
     * false.
     */
    boolean isDeviceListed(ArrayList<SioDevice> devices, String strMAC, String strName) {

        SioDevice currentDev;
        SdmHandler.gLogger.putt("isDeviceDiscovered. strMAC:%s Name:%s\n", strMAC, strName);
        if (strMAC != null && strMAC.length() >= 1 && devices != null) {

            try {

                for (int i = 0; i < devices.size(); i++) {

                    currentDev = devices.get(i);

                    if(currentDev.getDeviceAddr().contentEquals(strMAC)) {
                        if(strName != null && strName.length() != 0) {
                            String currentDevName = devices.get(i).getDeviceName();
                            if(currentDevName == null || currentDevName.length() == 0) {
                                SdmHandler.gLogger.putt("isDeviceDiscovered. Update device name:%s\n", strName);
                                currentDev = devices.get(i);
                                accessor.setDeviceName(currentDev, strName);
                                devices.set(i, currentDev);
                            }
                        }
                        return true;

                    }

                }
            }
            catch (Exception e) {
                SdmHandler.gLogger.putt("isDeviceDiscovered. Exception:%s\n", e.getMessage());
                return false;
            }
        }

        return false;
    }

    private void showBleChoiceDialog(String strTitle, String[] names, int iIndex, final SioDevice device ) {

        //the last if offset (for unknown device)
        selectedIndex = (iIndex >= 0) ? iIndex + 1 : iIndex;
        // OK turns the checked row back into a BLE type. Example with current type 3: the dialog
        // opens on row 4; OK with row 4 still checked gives type 3 without touching the
        // need-BLE-name counter, while row 6 gives type 5 and raises the counter. With current
        // type -1 nothing is preselected, the row number is the type and the counter is raised,
        // and OK with no row tapped stores -1. The device is then stored and the activity finishes
        // like a normal selection.
        final int iOffset = iIndex;
        String[] list = names.clone();

        SdmHandler.gLogger.putt("DeviceListActivity: doshowchoice has %d records\n", names.length);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog1, which) -> {
            SdmHandler.gLogger.putt("DeviceListActivity: doshowchoice OK\n");

            //correct ble index
            if (selectedIndex - 1 != iOffset && selectedIndex != -1 || iOffset == -1) {
                if (selectedIndex > iOffset && iOffset != -1) {
                    selectedIndex--;
                }
                int change = accessor.getNeedBleName(selectedDevice);
                change ++;
                accessor.setNeedBleName(selectedDevice, change);
                deviceList.updateNeedToReadBleNameInDB(selectedDevice.getDeviceAddr(), change);
            }
            else {
                selectedIndex = iOffset;
            }

            accessor.setBLEtype(selectedDevice, selectedIndex);


                saveFilterSettings();
                accessor.setActive(selectedDevice, true);

                String strAddress = selectedDevice.getDeviceAddr();

                SioDevice sioDevice = deviceList.getDevice(strAddress);

                if (sioDevice == null) {
                    deviceList.addDevice(selectedDevice);
                } else {
                    deviceList.updateDeviceMainValue(selectedDevice);
                }


                Intent intent = new Intent();

                intent.putExtra(EXTRA_DEVICE_ADDRESS, selectedDevice.getDeviceAddr());
                intent.putExtra(EXTRA_DEVICE_NAME, selectedDevice.getDeviceName());
                intent.putExtra(EXTRA_REASON, requestReason);

                setResult(RESULT_OK, intent);
                finish();

        });
        alertDialog.setNegativeButton(android.R.string.cancel,(dialog1, which) -> SdmHandler.gLogger.putt("DeviceListActivity: doshowchoice Cancel\n"));

        try {
            // The round trip through UTF-8 bytes gives back the same text. The catch is there
            // because the charset-name constructor declares UnsupportedEncodingException.
            alertDialog.setTitle(new String(strTitle.getBytes(StandardCharsets.UTF_8), "UTF8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DialogInterface.OnClickListener onClick = (dialog, which) -> {

            SdmHandler.gLogger.putt("DeviceListActivity: user BLE type: %s\n", ConstantsSdm.BlE_DEVICE_NAME[which]);
            selectedIndex = which;

        };

        // A checked item of -1 opens the list with no row selected.
        alertDialog.setSingleChoiceItems(list, selectedIndex, onClick);
        alertDialog.create().show();
    }


    /**
     * The chosen row comes from selectedUsbIndex, a field reset to 0 as the dialog opens and set by a
     * tap. On OK the old device name moves to the BLE name and the device name becomes the chosen
     * USB type string.
     */
    private void showUsbChoiceDialog(String strTitle, String[] names, final SioDevice device ) {

        String[] list = names.clone();

        SdmHandler.gLogger.putt("DeviceListActivity: doshowchoice USB has %d records\n", names.length);

        AlertDialog.Builder alertDialog  = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog1, which) -> {
            SdmHandler.gLogger.putt("DeviceListActivity: USB doshowchoice OK\n");

            // When the dialog is opened from onDeviceItemClick, device and selectedDevice are the
            // same object, so the result intent carries the chosen type string as the device name.
            finishing = true;
            saveFilterSettings();
            accessor.setActive(selectedDevice, true);

            accessor.setBleName(device, device.getDeviceName());

            String strUsbType = names[selectedUsbIndex];
            accessor.setDeviceName(device, strUsbType);


            String strAddress = device.getDeviceAddr();

            SioDevice sioDevice = deviceList.getDevice(strAddress);

            if (sioDevice == null) {
                deviceList.addDevice(device);
            } else {
                deviceList.updateDeviceMainValue(device);
            }

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, selectedDevice.getDeviceAddr());
            intent.putExtra(EXTRA_DEVICE_NAME, selectedDevice.getDeviceName());
            intent.putExtra(EXTRA_REASON, requestReason);

            setResult(RESULT_OK, intent);
            finish();

        });
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("DeviceListActivity: USB doshowchoice Cancel\n");
            }
        });

        alertDialog.setTitle(new String(strTitle.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));

        DialogInterface.OnClickListener onClick = (dialog, which) -> {

            SdmHandler.gLogger.putt("DeviceListActivity: user USB type: %s\n", names[which]);
            selectedUsbIndex = which;
        };

        int defaultIndex = 0;
        selectedUsbIndex = defaultIndex;

        alertDialog.setSingleChoiceItems(list, defaultIndex, onClick);
        alertDialog.create().show();
    }


    /**
     * Rows start checked from filterItems, and each tap writes straight into filterItems, so edits
     * stay in memory even when the dialog is cancelled; they reach preferences only through
     * saveFilterSettings. OK reapplies the filter to the new list when the list view reports
     * checked positions. Set Default resets the flags without reapplying the filter.
     */
    private void showMultiChoiceDialog(String strTitle, String[] names) {

        String[] list = names.clone();

        SdmHandler.gLogger.putt("DeviceListActivity: doShowMultiChoice has %d records\n", names.length);
        AlertDialog.Builder alertDialog  = new  AlertDialog.Builder(this);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(new String(strTitle.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));

        DialogInterface.OnMultiChoiceClickListener onClick = (dialog, which, isChecked) -> {
            if (isChecked) {
                filterItems[which] = true;
            }
            else {
                if (filterItems[which]) {
                    filterItems[which] = false;
                }
            }
        };

        alertDialog.setMultiChoiceItems(list, filterItems, onClick);

        alertDialog.setPositiveButton("Ok", (dialog, which) -> {
            AlertDialog alert = (AlertDialog)dialog;
            SparseBooleanArray array = alert.getListView().getCheckedItemPositions();
            if (array.size() > 0) {
                clearFilteredDevices();
            }
        });

        alertDialog.setNegativeButton("Set Default", (dialog, which) -> setDefaultFilterItems());

        alertDialog.setCancelable(true);
        filterDialog = alertDialog.create();
        filterDialog.show();
    }


    /**
     * Maps a detected scanner type to its index in the filter list.
     */
    int convertTypeToIndex(int detectedScannerType) {

        // Maps a ScannerHandler.detectScannerType result to a filter position. Values with no case
        // go to 46, the unknown-types entry, while 27 keeps the starting value 8. Example: 25
        // gives 9 and 103 gives 37.
        int result = 8;

        switch (detectedScannerType) {
            case 1:
                result = 30;
                break;
            case 2:
                result = 31;
                break;
            case 3:
                result = 5;
                break;
            case 100:
                result = 27;
                break;
            case 101:
                result = 28;
                break;
            case 103:
                result = 37;
                break;
            case 6:
            case 7:
                result = 6;
                break;
            case 8:
                result = 33;
                break;
            case 10:
                result = 34;
                break;
            case 11:
                result = 35;
                break;
            case 12:
                result = 36;
                break;
            case 15:
                result = 29;
                break;
            case 16:
                result = 10;
                break;
            case 17:
                result = 11;
                break;
            case 18:
                result = 12;
                break;
            case 19:
                result = 32;
                break;
            case 20:
                result = 3;
                break;
            case 21:
                result = 4;
                break;
            case 22:
                result = 13;
                break;
            case 23:
                result = 14;
                break;
            case 24:
                result = 17;
                break;
            case 25:
                result = 9;
                break;
            case 26:
                result = 7;
                break;
            case 27:
                break;
            case 29:
                result = 20;
                break;
            case 30:
                result = 26;
                break;
            case 31:
                result = 21;
                break;
            case 32:
                result = 22;
                break;
            case 33:
                result = 24;
                break;
            case 34:
                result = 15;
                break;
            case 35:
                result = 25;
                break;
            case 37:
                result = 42;
                break;
            case 38:
                result = 18;
                break;
            case 39:
                result = 43;
                break;
            case 40:
                result = 44;
                break;
            case 41:
                result = 45;
                break;
            case 42:
                result = 2;
                break;
            case 105:
                result = 38;
                break;
            case 106:
                result = 39;
                break;
            case 107:
                result = 40;
                break;
            case 108:
                result = 41;
                break;
            default:
                // "Show unknown device types"
                result = 46;
                break;
        }

        SdmHandler.gLogger.putt("DeviceListActivity: ConvertTypeToIndexName %d->%d\n", detectedScannerType, result);

        return result;
    }

    /**
     * Uses the same default ranges as loadPreferences; nothing is saved here and the new list is
     * not re-filtered.
     */
    void setDefaultFilterItems() {
        SdmHandler.gLogger.putt("setDefaultFilterItems\n");

        for (int i=0; i<filterItems.length; i++) {
            boolean defValue = false;
            if ((i >= 0 && i <= 11) || (i >= 13 && i <= 18)) {
                defValue = true;
            }
            filterItems[i] = defValue;
        }
    }


    /**
     * Names a major device class for log lines. Any unlisted value, including the -1 used when no
     * class is available, gives unknown!.
     */
    private String majorClassName(int nMajorDeviceClass)
    {
        String strName = "unknown!";
        switch (nMajorDeviceClass) {
            case BluetoothClass.Device.Major.COMPUTER:
                strName = "COMPUTER";
                break;
            case BluetoothClass.Device.Major.PHONE:
                strName = "PHONE";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                strName = "NETWORKING";
                break;
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                strName = "AUDIO_VIDEO";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                strName = "PERIPHERAL";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                strName = "IMAGING";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                strName = "WEARABLE";
                break;
            case BluetoothClass.Device.Major.TOY:
                strName = "TOY";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                strName = "HEALTH";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                strName = "UNCATEGORIZED";
                break;
            case BluetoothClass.Device.Major.MISC:
                strName = "MISC";
                break;
        }
        return strName;
    }

    /**
     * The message goes both to CallbacksSender.onShowDialog with 3000 and to a local dialog whose
     * OK leads to the Bluetooth info dialog and from there to the system settings page.
     */
    private void showHidModeDialog(String name ) {
        String strMesage = String.format("%s is in HID (keyboard) mode.\nBluetooth stack on this device may need to be reset, please restart this device.", name);
        CallbacksSender.getInstance().onShowDialog(strMesage, 3000);

        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialog.setTitle("HID mode");
        alertDialog.setMessage(strMesage + "\n\nDo you want to clear Bluetooth cache?");
        alertDialog.setPositiveButton("OK", (dialog, which) -> showBluetoothInfoDialog()
        );
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.create().show();
    }


}
