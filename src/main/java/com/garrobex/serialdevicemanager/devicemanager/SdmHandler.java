/*
 * Ties the SDM's parts together around one application context. The constructor opens the
 * stored-device list, starts the USB layer, links the BLE handler and the Bluetooth device handler
 * to each other, and registers the receivers for classic discovery and USB events. A discovery
 * pass has a classic part and a BLE part, each with its own running flag; its single finish is
 * posted to the main looper once both parts have ended. Connections go through the device handler,
 * whose state reports return through onConnectionState.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.bluetoothspp.ParseThread;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.siousblib.ConstantsUSB;
import com.garrobex.siousblib.SioUSB;
import com.garrobex.siousblib.iSDMCallbackDiscoverUSB;

/**
 * The SDM's facade: discovery (classic Bluetooth, BLE, USB), the stored devices' connections and
 * their states. The host makes it once with SdmSingleton.init(context).
 */
public class SdmHandler implements iSdmCallbacksDiscoverBle {
    /**
     * One static logger, written to by every SDM class shown here, including CallbacksSender.
     */
    public static Logger gLogger = new Logger();

    /**
     * The local broadcast that onConnectionState sends with the address and state extras below; it
     * stays inside the app.
     */
    public static final String ACTION_CONNECTION_STATE = "com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE";
    public static final String EXTRA_ADDRESS = "com.garrobex.serialdevicemanager.EXTRA_ADDRESS";
    public static final String EXTRA_STATE = "com.garrobex.serialdevicemanager.EXTRA_STATE";

    /** Discovery modes: 0 classic and BLE, 1 classic, 2 BLE, 3 BLE (the default "FAST" pass). */
    static final int DISCOVER_ALL = 0, DISCOVER_CLASSIC = 1;

    final Context mContext;
    final DeviceListSingleton deviceList;
    final BleHandler bleHandler;
    final SioUSB sioUSB;
    final DeviceHandler deviceHandler;
    AutoReconnectLastDevices autoReconnect;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The callback of the running pass, or null when no pass runs. Posted tasks compare it by
     * identity to tell whether a newer pass has taken over.
     */
    private iSdmCallbackDiscoverBluetooth discoverCallbacks;
    private int discoverMode;
    /**
     * The pass runs while either part flag is true; each flag is cleared when its part ends or is
     * stopped.
     */
    private boolean bClassicRunning;
    private boolean bBleRunning;

    SdmHandler(Context context) {
        // DeviceListSingleton.init runs first, so the list is loaded before any handler is built
        // or any receiver is registered.
        mContext = context.getApplicationContext();
        deviceList = DeviceListSingleton.init(mContext);

        sioUSB = SioUSB.getInstance(mContext);
        sioUSB.init(gLogger);

        bleHandler = new BleHandler(mContext);
        deviceHandler = new DeviceHandler(mContext, bleHandler);
        // The two handlers refer to each other: the device handler is built with the BLE handler
        // and then handed back to it. The BLE handler also reports its scan events to this object.
        bleHandler.setBtHandler(deviceHandler);
        bleHandler.setCallbacksDiscover(this);

        IntentFilter btFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bluetoothReceiver, btFilter);

        IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(ConstantsUSB.ACTION_USB_PERMISSION);
        // Three actions are registered: attach, detach and the SDM's own permission answer, which
        // usbReceiver tells apart.
        registerReceiver(usbReceiver, usbFilter);
    }

    /** The system's broadcasts and the SDM's own permission answer; other apps can't reach it. */
    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Android 13 added the overload that takes an export flag; older versions only have the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Auto-reconnect is on from the start, so a link lost later is looked for; the search starts at
     * once when there are devices that were connected last.
     */
    void startAutoReconnect() {
        autoReconnect = new AutoReconnectLastDevices(mContext);
        autoReconnect.bStart = true;
        if (getListLastConnected().size() > 0) {
            autoReconnect.startSearchingLastDevices(1000);
        }
    }

    void stop() {
        stopDiscoverBluetooth();
        if (autoReconnect != null) autoReconnect.stopSearchingLastDevices();
        // Both receivers are unregistered before the handlers and the USB layer are released, so
        // no broadcast reaches a released part.
        mContext.unregisterReceiver(bluetoothReceiver);
        mContext.unregisterReceiver(usbReceiver);
        deviceHandler.release();
        bleHandler.deinit();
        sioUSB.deinit();
    }

    public DeviceHandler getDeviceHandler() {
        return deviceHandler;
    }

    /** The BLE layer (HID mode read and write). */
    public BleHandler getBleHandler() {
        return bleHandler;
    }

    /** The host's receiver of scanned data. */
    public void setPacketListener(ParseThread.IPacketListener listener) {
        deviceHandler.setPacketListener(listener);
    }

    /** The host's receiver of toasts and dialogs. */
    public void setNotificationListener(iSDMNotificationListener listener) {
        CallbacksSender.getInstance().setNotificationListener(listener);
    }

    //---- discovery

    /**
     * Starts one discovery pass; its finish is reported to cb, always posted. Returns 0 when the
     * pass starts.
     */
    public int startDiscoverBluetooth(Context ctx, int mode, iSdmCallbackDiscoverBluetooth cb) {
        // Ends any pass that is running, which also clears both part flags, so the checks below
        // see only what this call starts.
        stopDiscoverBluetooth();
        discoverCallbacks = cb;
        discoverMode = mode;
        BluetoothAdapter adapter = UtilsSDM.getBluetoothAdapter(mContext);
        int error = 0;
        if (adapter == null) {
            error = SdmError.ERR_NO_BLUETOOTH_ADAPTER;
        } else if (!adapter.isEnabled()) {
            error = SdmError.ERR_BLUETOOTH_OFF;
        } else {
            try {
                // Mode 0 or 1 runs the classic part. Every mode other than 1 runs the BLE part, so
                // mode 0 runs both.
                if (mode == DISCOVER_ALL || mode == DISCOVER_CLASSIC) {
                    bClassicRunning = adapter.startDiscovery();
                }
                if (mode != DISCOVER_CLASSIC) {
                    // The BLE part counts as running only when startScan returns 0.
                    bBleRunning = bleHandler.mBLEHandler_scan.startScan() == 0;
                }
            } catch (SecurityException e) {
                gLogger.putt("SdmHandler.startDiscoverBluetooth: %s\n", e.getMessage());
            }
            // For example, mode 2 with startScan returning non-zero leaves both flags false and
            // gives ERR_DISCOVERY_NOT_STARTED.
            if (!bClassicRunning && !bBleRunning) {
                error = SdmError.ERR_DISCOVERY_NOT_STARTED;
            }
        }
        gLogger.putt("SdmHandler.startDiscoverBluetooth(mode %d): %d\n", mode, error);
        if (error != 0) {
            String reason = SdmError.getErrorString(error);
            // The error and the finish are posted, never called at once, so cb sees them after
            // this method returns. If a newer start or a stop has replaced the callback by then,
            // both are dropped. For mode 2 above, cb gets "Discovery did not start" and then
            // onScanBluetoothFinished(2).
            mainHandler.post(() -> {
                if (cb == discoverCallbacks) {
                    discoverCallbacks = null;
                    cb.onErrorBluetoothDiscover(reason);
                    cb.onScanBluetoothFinished(mode);
                }
            });
        }
        return error;
    }

    /** Ends the running pass; its finish is reported (posted) unless its callback has started another. */
    public void stopDiscoverBluetooth() {
        // The callback is taken only while a part is still running, so a pass that has already
        // reported its finish is not reported twice.
        iSdmCallbackDiscoverBluetooth cb = (bClassicRunning || bBleRunning) ? discoverCallbacks : null;
        int mode = discoverMode;
        // The callback and both flags are cleared here, so finish events that arrive later from
        // either part report nothing.
        discoverCallbacks = null;
        if (bClassicRunning) {
            bClassicRunning = false;
            BluetoothAdapter adapter = UtilsSDM.getBluetoothAdapter(mContext);
            try {
                if (adapter != null) adapter.cancelDiscovery();
            } catch (SecurityException e) {
                gLogger.putt("SdmHandler.stopDiscoverBluetooth: %s\n", e.getMessage());
            }
        }
        if (bBleRunning) {
            bBleRunning = false;
            bleHandler.mBLEHandler_scan.stopScan();
        }
        if (cb != null) {
            mainHandler.post(() -> {
                // Skipped when cb has started a new pass with itself before this task runs,
                // because that pass now owns the callback.
                if (cb != discoverCallbacks) cb.onScanBluetoothFinished(mode);
            });
        }
    }

    public boolean isScanningBLE() {
        return bBleRunning;
    }

    public boolean isScanningBluetooth() {
        return bClassicRunning || bBleRunning;
    }

    private void onPassPartFinished() {
        // Reports the finish only when both parts have ended and a callback is still waiting; in
        // mode 0, the first part to end does nothing here. The callback is cleared before posting,
        // so the finish is sent once.
        if (!bClassicRunning && !bBleRunning && discoverCallbacks != null) {
            iSdmCallbackDiscoverBluetooth cb = discoverCallbacks;
            int mode = discoverMode;
            discoverCallbacks = null;
            mainHandler.post(() -> cb.onScanBluetoothFinished(mode));
        }
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while no classic part of a pass is running.
            if (!bClassicRunning) return;
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -1);
                if (device != null && discoverCallbacks != null) {
                    discoverCallbacks.onFoundBluetoothDevice(device, rssi);
                }
            } else {
                // The only other registered action is discovery finished, which ends the classic
                // part.
                bClassicRunning = false;
                onPassPartFinished();
            }
        }
    };

    @Override
    public void onFoundDeviceBLE(BluetoothDevice device, int rssi) {
        if (bBleRunning && discoverCallbacks != null) {
            discoverCallbacks.onFoundBluetoothDevice(device, rssi);
        }
    }

    @Override
    public void onScanFinishedBLE() {
        if (!bBleRunning) return;
        bBleRunning = false;
        onPassPartFinished();
    }

    @Override
    public void onErrorDiscoverBLE(String msg) {
        if (discoverCallbacks != null) discoverCallbacks.onErrorBluetoothDiscover(msg);
        // Reports the message, then ends the BLE part; when BLE was not running, only the message
        // goes out.
        onScanFinishedBLE();
    }

    //---- USB

    public void setCallbacksDiscoverUSB(iSDMCallbackDiscoverUSB cb) {
        sioUSB.setCallbacksDiscover(cb);
    }

    public void postListOfAttachedUSBDevices() {
        sioUSB.postListOfAttachedUSBDevices();
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            gLogger.putt("SdmHandler.usbReceiver: %s\n", action);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                sioUSB.foundDevice(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                sioUSB.setLostDevice(device);
                // The device is reported lost first, and it is closed only when the broadcast
                // names it.
                if (device != null) sioUSB.closeDevice(device);
            } else if (device != null) {
                // Any other broadcast here is the permission answer; a missing granted flag counts
                // as refused.
                deviceHandler.onUsbPermission(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        }
    };

    /** On a Trimble Nomad 5, its own USB devices are those that are no serial chip the SDM drives (CP210x, FTDI). */
    public boolean isTrimbleDevice(String usbAddress) {
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // UsbManager keys its device list by device name, which is the string passed in as
        // usbAddress.
        UsbDevice device = (manager != null) ? manager.getDeviceList().get(usbAddress) : null;
        // True only for an attached device whose vendor ID is neither of the two listed; an
        // unknown address or a missing USB service gives false.
        return device != null && device.getVendorId() != 0x10C4 && device.getVendorId() != 0x0403;
    }

    /** Handhelds with a scanner of their own. */
    public boolean isCurrentDeviceHasBuiltInScanner() {
        return Build.MODEL != null && Build.MODEL.contains("Nomad 5");
    }

    //---- connections

    /** Connects a stored device by its type; returns 0 when the connection is started. */
    public int connect(String address, String name) {
        SioDevice device = deviceList.getDevice(address);
        gLogger.putt("SdmHandler.connect[%s] %s\n", address, name);
        if (device == null) {
            // -1 when the address is not stored; otherwise the device handler's own result.
            return -1;
        }
        device.userIntentState = 1;
        return deviceHandler.connect(device);
    }

    /** Disconnects a device; it is no more reconnected by itself. */
    public void disconnect(String address) {
        SioDevice device = deviceList.getDevice(address);
        gLogger.putt("SdmHandler.disconnect[%s]\n", address);
        if (device == null) return;
        device.userIntentState = 0;
        // Clears the stored last-connected flag before disconnecting, so this device drops out of
        // getListLastConnected, which startAutoReconnect checks.
        deviceList.setLastConnected(address, false);
        deviceHandler.disconnect(device);
    }

    /** Creates the device's scanner session again and starts its configuration. */
    public void reconfigScanner(String address) {
        deviceHandler.startScannerSession(address);
    }

    /** The live stored devices that were connected last. */
    public SearchableList<SioDevice> getListLastConnected() {
        return deviceList.getListLastConnected();
    }

    /**
     * The device handler reports each connection state here: the device is updated, the state is
     * broadcast to the picker and auto-reconnect looks at the list again.
     */
    public void onConnectionState(String address, int state) {
        SioDevice device = deviceList.getDevice(address);
        gLogger.putt("SdmHandler.onConnectionState[%s]: %d\n", address, state);
        if (device != null) {
            device.deviceState = state;
            // State 3 resets the failure count and marks the device as last connected in the
            // table; state 1 adds one failure. Other states only set deviceState. The broadcast
            // below goes out even when the address is not stored.
            if (state == 3) {
                device.countBoundFailed = 0;
                deviceList.setLastConnected(address, true);
            } else if (state == 1) {
                device.countBoundFailed++;
            }
        }
        Intent intent = new Intent(ACTION_CONNECTION_STATE);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_STATE, state);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        // Runs after the device and the table are updated, so auto-reconnect sees the new state.
        if (autoReconnect != null) autoReconnect.onDeviceListUpdated();
    }
}
