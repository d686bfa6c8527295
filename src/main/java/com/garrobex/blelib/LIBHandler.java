/*
 * Runs LE scans and GATT connections for any number of devices, and reports everything through the
 * registered LIBCallbacks and LIBCallbacksScanner. Android's GATT and scan callbacks are posted to
 * a main-looper Handler, so in those paths the connection map, each Connection's queue and the
 * scan marker change only on the main thread. Each device has a Connection that holds its
 * BluetoothGatt and a FIFO of BLECommand. enqueue starts a command when none is running, and
 * finish reports the result and posts the next one, waiting the write pause after a write.
 * connectionOf drops callbacks from a GATT that was replaced or closed, and init must come first
 * because it sets the context, adapter and handler.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The BLE library: LE scan, GATT connections with one queued operation at a time per device, and
 * every callback delivered on the main thread.
 */
public class LIBHandler implements LIBHandlerAPI, LIBHandlerAPIscanner, LIBHandlerAPItruconnect {
    /**
     * The scan stops itself this many ms after startScan, through scanPeriodEnd.
     */
    static final int SCAN_PERIOD_MS = 10000;
    /**
     * writeCharacteristic cuts data into slices of this size, so 45 bytes become commands of 20,
     * 20 and 5.
     */
    static final int CHUNK_SIZE = 20;           // default ATT MTU 23 - 3
    /**
     * A disconnect with this status also reports onError code 8 before the state.
     */
    static final int GATT_ERROR = 133;
    /**
     * Status used when an operation cannot start or its characteristic is absent; finish reports
     * it in onResultOfCommand like a GATT status.
     */
    static final int GATT_FAILURE = 257;
    /**
     * Library return codes used beside the SdmError ones: a malformed address, an unknown device
     * type when existence is checked, no connected link, and a scan refused by a
     * SecurityException.
     */
    static final int ERR_INVALID_ADDRESS = 4;
    static final int ERR_UNKNOWN_DEVICE = 5;
    static final int ERR_NOT_CONNECTED = 6;
    static final int ERR_SCAN = 7;
    /**
     * Standard Bluetooth SIG UUIDs: the GAP service, its Device Name characteristic, and the
     * Client Characteristic Configuration descriptor that switches notifications.
     */
    static final UUID UUID_GAP_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One GATT connection and its operation queue. */
    private static class Connection {
        final String address;
        final String name;
        /**
         * connect assigns this right after the Connection enters the map; connectionOf compares it
         * by identity to reject callbacks from an older GATT.
         */
        BluetoothGatt gatt;
        /**
         * True only after a successful STATE_CONNECTED; enqueue, writeCharacteristic and
         * getTruBleName refuse until then.
         */
        boolean connected;
        /**
         * Set by disconnect, so the later state report is 0 rather than 4 or 1.
         */
        boolean disconnecting;
        /**
         * While true, enqueue only adds to the queue, and the running command's finish starts the
         * next one; next clears it when the queue is empty.
         */
        boolean busy;            // an operation or the pause after a write is running
        /**
         * Null when nothing is in flight, which makes finish ignore a duplicate or late result.
         */
        BLECommand current;
        final ArrayDeque<BLECommand> queue = new ArrayDeque<>();

        Connection(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }

    private interface Event { void send(LIBCallbacks cb); }
    private interface ScanEvent { void send(LIBCallbacksScanner cb); }

    /**
     * Copy-on-write lists, so delivering can iterate while a callback registers or unregisters
     * itself.
     */
    private final List<LIBCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private final List<LIBCallbacksScanner> scannerCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Keyed by device address, with one Connection per address; connect replaces an existing one.
     */
    private final Map<String, Connection> connections = new HashMap<>();
    /**
     * Pause in ms before the command that follows a write chunk; no entry means no pause.
     */
    private final Map<String, Integer> writeTimeouts = new HashMap<>();
    private final Set<String> autoConnect = new HashSet<>();
    /**
     * isAutoConnect is true for an address in the set, or for every address while this flag is on.
     */
    private boolean autoConnectAll;
    private Logger logger;
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;     // non-null while scanning
    private Handler handler;

    protected LIBHandler() {
    }

    /** Text of a BLE-name status. */
    public static String getStatusBLENAME(int status) {
        switch (status) {
            case 0: return "BLENAME_FAILED";
            case 4: return "BLENAME_RECEIVED";
            case 6: return "BLENAME_FINISHED";
            default: return "BLENAME_STATUS_" + status;
        }
    }

    //---- callbacks and the main thread

    @Override public void SetCallbacks(LIBCallbacks cb) { if (!callbacks.contains(cb)) callbacks.add(cb); }
    @Override public void UnregisterCallbacks(LIBCallbacks cb) { callbacks.remove(cb); }
    /**
     * Adding the same callback twice is ignored, so each callback hears an event once.
     */
    @Override public void SetCallbacksScanner(LIBCallbacksScanner cb) { if (!scannerCallbacks.contains(cb)) scannerCallbacks.add(cb); }
    @Override public void UnregisterCallbacksScanner(LIBCallbacksScanner cb) { scannerCallbacks.remove(cb); }
    @Override public void setLogger(Logger logger) { this.logger = logger; }

    private void log(String fmt, Object... args) {
        // Messages are dropped until setLogger supplies a logger.
        if (logger != null) logger.putt(fmt, args);
    }

    private Handler handler() {
        // Made on first use when init has not yet set it; both ways bind the main looper.
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    private void post(Runnable r) {
        handler().post(r);
    }

    /** Calls the callbacks registered now, later on the main thread. */
    private void report(Event e) {
        // The snapshot is taken now: a callback registered after the event does not get it, and
        // one removed before the post runs still does.
        List<LIBCallbacks> targets = new ArrayList<>(callbacks);
        post(() -> { for (LIBCallbacks cb : targets) e.send(cb); });
    }

    /** Calls the callbacks now; only on the main thread. */
    private void deliver(Event e) {
        // Uses the live list and runs at once, so callers must already be on the main thread, as
        // the posted GATT and scan paths are.
        for (LIBCallbacks cb : callbacks) e.send(cb);
    }

    private void deliverScan(ScanEvent e) {
        for (LIBCallbacksScanner cb : scannerCallbacks) e.send(cb);
    }

    //---- init

    @Override
    public int init(Context ctx) {
        // Keeps the application context, so the library holds no Activity; ctx itself is kept when
        // the application context is null.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        handler = new Handler(Looper.getMainLooper());
        // Clears every per-device record, the auto-connect setup and the scan marker, so nothing
        // from an earlier init carries over.
        connections.clear();
        writeTimeouts.clear();
        autoConnect.clear();
        autoConnectAll = false;
        scanner = null;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Stays null without a BluetoothManager; startScan and connect then return
        // ERR_NO_BLUETOOTH_ADAPTER.
        adapter = (manager != null) ? manager.getAdapter() : null;
        // The registration stands whatever the adapter's state; the code returned tells of it.
        report(LIBCallbacks::onBLEServiceConnected);
        report(LIBCallbacks::RegistredInService);
        // The first failing check wins: an adapter that is present and LE-capable but switched off
        // gives ERR_BLUETOOTH_OFF.
        int err = 0;
        if (adapter == null) err = SdmError.ERR_NO_BLUETOOTH_ADAPTER;
        else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) err = SdmError.ERR_BLE_NOT_SUPPORTED;
        else if (!adapter.isEnabled()) err = SdmError.ERR_BLUETOOTH_OFF;
        log("LIBHandler.init: %d\n", err);
        return err;
    }

    @Override
    public void deinit() {
        log("LIBHandler.deinit\n");
        // Ends any scan without sending onScanFinished.
        stopScan();
        // Iterates a copy. Each GATT is closed here and the map is cleared, so connectionOf drops
        // any late callback and the posted 0 is the last state those devices get.
        for (Connection c : new ArrayList<>(connections.values())) {
            c.gatt.disconnect();
            c.gatt.close();
            report(cb -> cb.onConnectionStatus(c.address, c.name, 0));
        }
        connections.clear();
        report(LIBCallbacks::onBLEServiceDisConnected);
    }

    //---- scan

    private final Runnable scanPeriodEnd = () -> {
        // The timer's end of a scan is the one path that sends onScanFinished.
        stopScan();
        deliverScan(LIBCallbacksScanner::onScanFinished);
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results are handed to found on the main thread, where the scan marker is checked.
            post(() -> found(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            post(() -> { for (ScanResult r : results) found(r); });
        }

        @Override
        public void onScanFailed(int errorCode) {
            post(() -> {
                // A failed scan removes its timer and clears the marker without calling stopScan
                // or sending onScanFinished; startScan can then start afresh.
                handler().removeCallbacks(scanPeriodEnd);
                scanner = null;
                deliverScan(cb -> cb.onErrorScanner("BLE scan failed, error " + errorCode));
            });
        }
    };

    private void found(ScanResult result) {
        // Results posted before stopScan can still arrive, and a null scanner drops them.
        if (scanner == null) return;
        BLEDeviceList uuids = new BLEDeviceList();
        if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
            // Each advertised service UUID is added in lowercase full form; a device that
            // advertises none gets an empty list.
            for (ParcelUuid u : result.getScanRecord().getServiceUuids()) uuids.add(u.toString());
        }
        // Each scanner callback receives both overloads for the same result.
        deliverScan(cb -> {
            cb.onFoundBLEDevice(result, uuids);
            cb.onFoundBLEDevice(result.getDevice(), result.getRssi(), uuids);
        });
    }

    @Override
    public int startScan() {
        if (adapter == null) return SdmError.ERR_NO_BLUETOOTH_ADAPTER;
        BluetoothLeScanner s = adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off.
        if (s == null) return SdmError.ERR_BLUETOOTH_OFF;
        // Restarts rather than running two scans: the old scan and its timer stop, and the
        // ten-second period starts again.
        stopScan();
        // Set before starting, so a result posted at once is not dropped by found.
        scanner = s;
        try {
            // With no filters every advertiser is reported, in low-latency scan mode.
            s.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        } catch (SecurityException e) {
            scanner = null;
            log("LIBHandler.startScan: %s\n", e.getMessage());
            return ERR_SCAN;
        }
        handler().postDelayed(scanPeriodEnd, SCAN_PERIOD_MS);
        return 0;
    }

    @Override
    public void stopScan() {
        // Does nothing when no scan is running, so deinit, startScan and the timer can all call
        // it.
        if (scanner == null) return;
        handler().removeCallbacks(scanPeriodEnd);
        scanner.stopScan(scanCallback);
        scanner = null;
    }

    //---- connect / disconnect

    @Override
    public int connect(String address, boolean bCheckDeviceExist) {
        if (adapter == null) return SdmError.ERR_NO_BLUETOOTH_ADAPTER;
        // checkBluetoothAddress requires uppercase hex, so "00:11:22:33:44:0a" returns
        // ERR_INVALID_ADDRESS while "00:11:22:33:44:0A" passes.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return ERR_INVALID_ADDRESS;
        if (!adapter.isEnabled()) return SdmError.ERR_BLUETOOTH_OFF;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // An unknown type is refused only when the caller asks for the check; otherwise the
        // connection is tried anyway.
        if (bCheckDeviceExist && device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) return ERR_UNKNOWN_DEVICE;
        // A second connect to the same address closes the old GATT; removing it from the map first
        // makes its late callbacks fail connectionOf.
        Connection old = connections.remove(address);
        if (old != null) old.gatt.close();
        // The name can be null when the adapter knows none.
        Connection c = new Connection(address, device.getName());
        connections.put(address, c);
        log("LIBHandler.connect[%s]\n", address);
        // State 2 is posted before connectGatt, so it reaches callbacks ahead of any state the
        // GATT callback posts.
        report(cb -> cb.onConnectionStatus(address, c.name, 2));
        boolean auto = isAutoConnect(address);
        // From API 23 the LE transport is requested explicitly; the auto-connect setting becomes
        // connectGatt's autoConnect argument.
        c.gatt = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? device.connectGatt(context, auto, gattCallback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(context, auto, gattCallback);
        return 0;
    }

    @Override
    public int disconnect(String address, boolean bFlag) {
        Connection c = connections.get(address);
        log("LIBHandler.disconnect[%s]\n", address);
        // An unknown address still gets state 0, so the caller sees an end state.
        if (c == null) {
            report(cb -> cb.onConnectionStatus(address, null, 0));
            return 0;
        }
        // Marked first, so onStateChange reports 0 for the coming disconnect.
        c.disconnecting = true;
        report(cb -> cb.onConnectionStatus(address, c.name, 5));
        if (c.connected) {
            c.gatt.disconnect();    // 0 follows from onConnectionStateChange
        } else {
            // A link not yet connected is closed at once and reported here; removing it from the
            // map makes any later callback from it ignored.
            connections.remove(address);
            c.gatt.close();
            report(cb -> cb.onConnectionStatus(address, c.name, 0));
        }
        return 0;
    }

    @Override
    public void setWriteTimeout(String address, int delayMs) {
        // A later call replaces the pause; finish reads it after each write chunk.
        writeTimeouts.put(address, delayMs);
    }

    @Override
    public void setAutoConnect(String address, boolean bAutoConnect) {
        // "all" sets the global flag; turning it off also empties the per-address set, while
        // turning it on keeps that set.
        if ("all".equals(address)) {
            autoConnectAll = bAutoConnect;
            if (!bAutoConnect) autoConnect.clear();
        } else if (bAutoConnect) {
            autoConnect.add(address);
        } else {
            autoConnect.remove(address);
        }
    }

    private boolean isAutoConnect(String address) {
        return autoConnectAll || autoConnect.contains(address);
    }

    /** The connection of this GATT, or null for a replaced or closed one. */
    private Connection connectionOf(BluetoothGatt gatt) {
        // After connect replaces a connection or a close removes it, the older GATT's callbacks
        // get null here and are ignored.
        Connection c = connections.get(gatt.getDevice().getAddress());
        return (c != null && c.gatt == gatt) ? c : null;
    }

    private void onStateChange(BluetoothGatt gatt, int status, int newState) {
        Connection c = connectionOf(gatt);
        if (c == null) return;
        String addr = c.address;
        log("LIBHandler.onConnectionStateChange[%s]: status %d state %d\n", addr, status, newState);
        // Only success with STATE_CONNECTED keeps the link; any other pair ends it below.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            c.connected = true;
            // State 3 before the characteristics: the user makes its device object at 3.
            deliver(cb -> cb.onConnectionStatus(addr, c.name, 3));
            // A refused discovery reports error 8 but keeps the connection, and no
            // onCharacteristics follows.
            if (!gatt.discoverServices()) deliver(cb -> cb.onError(addr, 8, "Service discovery did not start"));
            return;
        }
        // From here the connection is gone: it is removed and closed, and its queued commands are
        // dropped with it.
        connections.remove(addr);
        gatt.close();
        if (status == GATT_ERROR) deliver(cb -> cb.onError(addr, 8, "GATT error " + status));
        // A requested disconnect gives 0, a link that had come up gives 4 (lost), and one that
        // never came up gives 1 (failed); a link that drops on its own after state 3 gives 4.
        int state = c.disconnecting ? 0 : (c.connected ? 4 : 1);
        deliver(cb -> cb.onConnectionStatus(addr, c.name, state));
        // Only a lost link reconnects, with a new Connection and no existence check; a failed
        // connection is not retried.
        if (state == 4 && isAutoConnect(addr)) connect(addr, false);
    }

    private void onServices(BluetoothGatt gatt, int status) {
        Connection c = connectionOf(gatt);
        if (c == null) return;
        String addr = c.address;
        // A failed discovery keeps the link but sends no characteristics.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            deliver(cb -> cb.onError(addr, 8, "Service discovery error " + status));
            return;
        }
        ArrayList<ServiceCharacteristic> list = new ArrayList<>();
        for (BluetoothGattService s : gatt.getServices()) {
            for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
                // One entry per characteristic: the service UUID, the characteristic UUID and its
                // property bits.
                list.add(new ServiceCharacteristic(s.getUuid().toString(), ch.getUuid().toString(), ch.getProperties()));
            }
        }
        deliver(cb -> cb.onCharacteristics(addr, list));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Every GATT callback is posted, so Connection fields change only on the main thread.
            post(() -> onStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> onServices(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            // Copied before posting, so later changes to the passed array do not reach the
            // delivered value.
            byte[] v = (value != null) ? value.clone() : null;
            post(() -> finished(gatt, status, v));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            // The older overload forwards the value the characteristic holds at that moment.
            onCharacteristicRead(gatt, ch, ch.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            // Writes and descriptor writes finish their command with no value.
            post(() -> finished(gatt, status, null));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            post(() -> finished(gatt, status, null));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            // Notifications bypass the queue; the value is copied and the UUID read now, before
            // posting.
            byte[] v = value.clone();
            String uuid = ch.getUuid().toString();
            post(() -> {
                Connection c = connectionOf(gatt);
                // Dropped when the GATT no longer owns a connection.
                if (c != null) deliver(cb -> cb.onDataRead(c.address, uuid, v));
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            onCharacteristicChanged(gatt, ch, ch.getValue());
        }
    };

    //---- GATT operations, one at a time

    @Override
    public int readCharacteristic(String address, String uuid) {
        return enqueue(new BLECommand(BLECommand.READ, address, uuid, null, false));
    }

    @Override
    public int writeCharacteristic(String address, String uuid, byte[] data) {
        Connection c = connections.get(address);
        // Checked before splitting, so a refused write queues nothing; empty data also queues
        // nothing and still returns 0.
        if (c == null || !c.connected) return ERR_NOT_CONNECTED;
        for (int i = 0; i < data.length; i += CHUNK_SIZE) {
            // Each chunk is its own command, with its own onDataWrite and onResultOfCommand.
            enqueue(new BLECommand(BLECommand.WRITE, address, uuid,
                    Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK_SIZE)), false));
        }
        return 0;
    }

    @Override
    public int setNotification(String address, String uuid, boolean enable) {
        return enqueue(new BLECommand(BLECommand.NOTIFY, address, uuid, null, enable));
    }

    /**
     * Reads the GAP Device Name: onTruBleName 4 with the name or 0 without, then 6 in both cases.
     */
    @Override
    public int getTruBleName(String address) {
        Connection c = connections.get(address);
        if (c == null || !c.connected) return ERR_NOT_CONNECTED;
        BluetoothGattService gap = c.gatt.getService(UUID_GAP_SERVICE);
        // Without a GAP Device Name, both name reports are posted at once and nothing is queued.
        if (gap == null || gap.getCharacteristic(UUID_DEVICE_NAME) == null) {
            report(cb -> cb.onTruBleName(address, 0, null));
            report(cb -> cb.onTruBleName(address, 6, null));
            return 0;
        }
        return enqueue(new BLECommand(BLECommand.READ_NAME, address, UUID_DEVICE_NAME.toString(), null, false));
    }

    private int enqueue(BLECommand cmd) {
        Connection c = connections.get(cmd.address);
        // readCharacteristic and setNotification return this code unchanged.
        if (c == null || !c.connected) return ERR_NOT_CONNECTED;
        c.queue.add(cmd);
        // When busy, the running command's finish reaches this one in order.
        if (!c.busy) next(c);
        return 0;
    }

    private void next(Connection c) {
        c.current = c.queue.poll();
        c.busy = (c.current != null);
        // A Connection no longer in the map starts nothing, so a posted next for a closed link
        // ends here.
        if (c.current == null || connections.get(c.address) != c) return;
        int status = start(c, c.current);
        // A start failure is reported at once through finish with that status, which also moves
        // the queue on.
        if (status != BluetoothGatt.GATT_SUCCESS) finish(c, status, null);
    }

    /** Starts the operation; a status other than 0 means it did not start. */
    @SuppressWarnings("deprecation")
    private int start(Connection c, BLECommand cmd) {
        BluetoothGattCharacteristic ch = null;
        // The first service holding a characteristic with that UUID is used.
        for (BluetoothGattService s : c.gatt.getServices()) {
            ch = s.getCharacteristic(UUID.fromString(cmd.uuid));
            if (ch != null) break;
        }
        if (ch == null) return GATT_FAILURE;
        switch (cmd.type) {
            case BLECommand.WRITE: {
                // Writes with response when the characteristic allows it, otherwise without.
                int type = ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                // From API 33 the call returns a status code; before that, the value is set on the
                // characteristic and a boolean is returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return c.gatt.writeCharacteristic(ch, cmd.data, type) == BluetoothStatusCodes.SUCCESS ? 0 : GATT_FAILURE;
                }
                ch.setWriteType(type);
                ch.setValue(cmd.data);
                return c.gatt.writeCharacteristic(ch) ? 0 : GATT_FAILURE;
            }
            case BLECommand.NOTIFY: {
                if (!c.gatt.setCharacteristicNotification(ch, cmd.enable)) return GATT_FAILURE;
                BluetoothGattDescriptor d = ch.getDescriptor(UUID_CCCD);
                // With no CCCD only the local switch is set; finish runs inside start, and the 0
                // returned keeps next from calling it again.
                if (d == null) {
                    finish(c, 0, null);
                    return 0;
                }
                byte[] v = cmd.enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return c.gatt.writeDescriptor(d, v) == BluetoothStatusCodes.SUCCESS ? 0 : GATT_FAILURE;
                d.setValue(v);
                return c.gatt.writeDescriptor(d) ? 0 : GATT_FAILURE;
            }
            default:
                // READ and READ_NAME both do a plain read; finish tells them apart by type.
                return c.gatt.readCharacteristic(ch) ? 0 : GATT_FAILURE;
        }
    }

    private void finished(BluetoothGatt gatt, int status, byte[] value) {
        Connection c = connectionOf(gatt);
        if (c != null) finish(c, status, value);
    }

    /** Reports the operation in flight and starts the next, after the write pause for a write. */
    private void finish(Connection c, int status, byte[] value) {
        BLECommand cmd = c.current;
        // Nothing is in flight, for example when a second callback arrives for a command already
        // finished, so the call is ignored.
        if (cmd == null) return;
        c.current = null;
        String addr = c.address;
        boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
        // A failed read or write sends no data callback, only the onResultOfCommand below.
        if (cmd.type == BLECommand.READ && ok) {
            deliver(cb -> cb.onDataRead(addr, cmd.uuid, value));
        } else if (cmd.type == BLECommand.WRITE && ok) {
            deliver(cb -> cb.onDataWrite(addr, cmd.uuid));
        } else if (cmd.type == BLECommand.READ_NAME) {
            // The name is the value decoded as UTF-8; a failed read gives 0 and then 6, both with
            // null.
            String name = (ok && value != null) ? new String(value, StandardCharsets.UTF_8) : null;
            deliver(cb -> cb.onTruBleName(addr, (name != null) ? 4 : 0, name));
            deliver(cb -> cb.onTruBleName(addr, 6, name));
        }
        // Sent for every command, successful or not, after that command's own callback.
        deliver(cb -> cb.onResultOfCommand(addr, status, cmd));
        Integer pause = writeTimeouts.get(addr);
        // Posted rather than called, so the reports above run first; a write waits the set pause
        // (for example, 50 ms between the chunks of a 45-byte write), and anything else waits 0.
        handler().postDelayed(() -> next(c), (cmd.type == BLECommand.WRITE && pause != null) ? pause : 0);
    }
}
