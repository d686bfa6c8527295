/*
 * Connects devices of type 1 through an SppConnection socket thread, type 2 through BleHandler and
 * type 4 through SioUSB, and handles them on the main looper. Each device has at most one
 * ParseThread in sessions, keyed by address: SPP and USB start it when their connection reports
 * connected, BLE when BleHandler asks for the first command, and setState releases it on any state
 * but connecting or connected. Received bytes go to the device's session, or to the EUB4 soft
 * reset while it runs for that address. Bytes a session writes are routed back by device type, and
 * connection states go on to SdmSingleton.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrobex.scanners.ByteArrayBuffer;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.siousblib.ConstantsUSB;
import com.garrobex.siousblib.SioUSB;
import com.garrobex.siousblib.SioUSBUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDM's handler of connected devices: it connects them through the BLE and USB layers or an
 * SPP socket, takes their states and data (BleHandler's calls, SioUSB's messages), runs a scanner session
 * (ParseThread) for each connected device and the EUB4 soft reset.
 */
public class DeviceHandler extends Handler {
    private final Context mContext;
    private final BleHandler bleHandler;
    private final EUB4softReset eub4softReset;
    /**
     * A session still in this map gets the device's received bytes; a session taken out has been
     * sent release and gets nothing more.
     */
    private final Map<String, ParseThread> sessions = new HashMap<>();
    /**
     * An address here makes connect return -1, so a second socket thread can't start; onSppState
     * drops it on any state but connected.
     */
    private final Map<String, SppConnection> sppConnections = new HashMap<>();
    /**
     * Read into a local in sendDataToClients, which each ParseThread calls from its own thread, so
     * a change between check and call can't make it null.
     */
    private ParseThread.IPacketListener packetListener;

    public DeviceHandler(Context context, BleHandler bleHandler) {
        // The main looper runs handleMessage, every post and postDelayed here, and the runnables
        // the connection and session threads post.
        super(Looper.getMainLooper());
        mContext = context;
        this.bleHandler = bleHandler;
        eub4softReset = new EUB4softReset(context);
    }

    public void setPacketListener(ParseThread.IPacketListener listener) {
        packetListener = listener;
    }

    void sendDataToClients(ByteArrayBuffer packet, String address) {
        ParseThread.IPacketListener listener = packetListener;
        if (listener != null) listener.sendDataToClients(packet, address);
    }

    //---- connect / disconnect

    /** Starts the connection of a stored device by its type; -1 for a type it can't connect. */
    public int connect(SioDevice device) {
        String address = device.getDeviceAddr();
        switch (device.getDeviceType()) {
            case 1:
                BluetoothAdapter adapter = UtilsSDM.getBluetoothAdapter(mContext);
                // -1 without a Bluetooth adapter or when this address already has a connection.
                if (adapter == null || sppConnections.containsKey(address)) return -1;
                // Reported before the thread starts, so connecting goes out before the thread can
                // post connected or fail.
                setState(address, SioUSB.STATE_CONNECTING);
                SppConnection connection = new SppConnection(address, adapter, this);
                sppConnections.put(address, connection);
                connection.start();
                return 0;
            case 2:
                // No connecting state here: BleHandler reports BLE states through setBLEState, and
                // disconnect makes the same call with 0.
                bleHandler.ConnectDisconnect(address, 1, false);
                return 0;
            case 4:
                setState(address, SioUSB.STATE_CONNECTING);
                // This handler is passed along; handleMessage takes the ConstantsUSB status and
                // data messages.
                SioUSB.getInstance(mContext).connect(this, address, usbName(device), device.getDeviceName());
                return 0;
            default:
                SdmHandler.gLogger.putt("DeviceHandler.connect[%s]: no connection for type %d\n", address, device.getDeviceType());
                return -1;
        }
    }

    public void disconnect(SioDevice device) {
        String address = device.getDeviceAddr();
        if (device.getDeviceType() == 1) {
            SppConnection connection = sppConnections.get(address);
            // No entry means nothing to close; otherwise the thread ends and reports STATE_NONE,
            // which removes the entry and the session.
            if (connection != null) connection.close();
        } else if (device.getDeviceType() == 2) {
            bleHandler.ConnectDisconnect(address, 0, false);
        } else if (device.getDeviceType() == 4) {
            SioUSB.getInstance(mContext).disconnect(this, usbName(device), address);
        }
    }

    /** The USB name ("PID:0x....\nVID:0x....") that SioUSB finds a device by: the BLE name once a type was chosen. */
    private static String usbName(SioDevice device) {
        // E.g. with an empty BLE name the device name is used; any other BLE name wins.
        return device.getBleName().isEmpty() ? device.getDeviceName() : device.getBleName();
    }

    /** The system's answer to the USB permission request: no permission fails the connection. */
    public void onUsbPermission(UsbDevice device, boolean granted) {
        if (granted) {
            SioUSB.getInstance(mContext).openDevice(device);
        } else {
            // The address comes from the UsbDevice, and the fail state also releases any session
            // for it.
            setState(SioUSBUtils.getUSBDeviceAddress(device), SioUSB.STATE_CONNECTION_FAIL);
        }
    }

    private void setState(String address, int state) {
        // E.g. STATE_CONNECTION_LOST or STATE_NONE ends the session; STATE_CONNECTING and
        // STATE_CONNECTED keep it.
        if (state != SioUSB.STATE_CONNECTING && state != SioUSB.STATE_CONNECTED) stopScannerSession(address);
        SdmHandler sdm = SdmSingleton.getInstance();
        // The session is stopped even when no SdmHandler exists to get the state.
        if (sdm != null) sdm.onConnectionState(address, state);
    }

    //---- scanner sessions

    /** (Re)creates the device's scanner session and starts its configuration. */
    public void startScannerSession(String address) {
        SioDevice device = DeviceListSingleton.getInstance().getDevice(address);
        if (device == null) return;
        // release only queues the end, so the old thread still runs what it has queued before it
        // stops, while the new session already takes new data.
        stopScannerSession(address);
        ParseThread session = new ParseThread(mContext, device, this);
        sessions.put(address, session);
        // The constructor queued startConfig, so configuration runs before any queued data.
        session.start();
    }

    private void stopScannerSession(String address) {
        ParseThread session = sessions.remove(address);
        if (session != null) session.release();
    }

    /** An SPP connection's state; connected starts the scanner session. */
    void onSppState(String address, int state) {
        // Removed before the state goes on, so a connect made in reaction to a fail or lost state
        // isn't refused.
        if (state != SioUSB.STATE_CONNECTED) sppConnections.remove(address);
        setState(address, state);
        if (state == SioUSB.STATE_CONNECTED) startScannerSession(address);
    }

    void onReceivedData(String address, String uuid, byte[] data, int len) {
        // While a reset runs, only that device's bytes go to it; every other device's bytes still
        // reach their sessions.
        if (eub4softReset.isProcessReset() && address.equals(eub4softReset.device.getDeviceAddr())) {
            eub4softReset.onReceiveBluetoothData(address, uuid, data);
            return;
        }
        ParseThread session = sessions.get(address);
        // Bytes for an address without a session, e.g. a BLE device before startFirstCommand, are
        // dropped.
        if (session != null) session.onData(uuid, data, len);
    }

    /** Soft reset of a connected EUB4: its data goes to the reset until it reconfigures; other devices' data goes on to their sessions. */
    public void makeReset(String address) {
        SioDevice device = DeviceListSingleton.getInstance().getDevice(address);
        // Only a connected device can be reset; any other address is ignored.
        if (device == null || device.getDeviceState() != SioUSB.STATE_CONNECTED) return;
        // The session goes first so that none of the device's data is parsed while the reset runs;
        // no new session is started here.
        stopScannerSession(address);
        eub4softReset.makeReset(device);
    }

    //---- writes from the scanner sessions

    void writeData(String address, byte[] data) {
        SioDevice device = DeviceListSingleton.getInstance().getDevice(address);
        if (device == null || data == null) return;
        // Type 4 writes by USB name, type 1 to its socket, and every other type through the
        // device's LeDevice as UTF-8 text.
        if (device.getDeviceType() == 4) {
            SioUSB.getInstance(mContext).write(usbName(device), data);
        } else if (device.getDeviceType() == 1) {
            SppConnection connection = sppConnections.get(address);
            if (connection != null) connection.write(data);
        } else {
            LeDevice leDevice = SioDeviceAccessorSpp.getDevice().getBleDevice(device);
            if (leDevice != null) leDevice.writeData(new String(data, StandardCharsets.UTF_8));
        }
    }

    void writeMode(String address, int mode) {
        LeDevice leDevice = getLeDevice(address);
        if (leDevice != null) leDevice.writeMode(mode);
    }

    void readMode(String address) {
        LeDevice leDevice = getLeDevice(address);
        if (leDevice != null) leDevice.readMode();
    }

    private LeDevice getLeDevice(String address) {
        SioDevice device = DeviceListSingleton.getInstance().getDevice(address);
        return (device != null) ? SioDeviceAccessorSpp.getDevice().getBleDevice(device) : null;
    }

    public void release() {
        // Each session is only sent release; this doesn't wait for the threads to end.
        for (ParseThread session : sessions.values()) session.release();
        sessions.clear();
        // Closed sockets still post their final state later; the maps are empty by then, so only
        // the state goes on.
        for (SppConnection connection : sppConnections.values()) connection.close();
        sppConnections.clear();
    }

    //---- the BLE layer's calls (BleHandler)

    public void showToast(String text, String name) {
        CallbacksSender.getInstance().onScannerToast(name, text);
    }

    public void setBLEState(String address, int state) {
        // BLE states share setState, so a lost or closed BLE link releases the session too.
        setState(address, state);
    }

    public void setInitFinished() {
        SdmHandler.gLogger.putt("DeviceHandler.setInitFinished\n");
    }

    public void sendBleData(String address, String uuid, byte[] data, int len) {
        onReceivedData(address, uuid, data, len);
    }

    /** Steps of a BLE connection: 1 services being discovered, 2 characteristics received. */
    public void setBLEProcess(String address, int step) {
        SdmHandler.gLogger.putt("DeviceHandler.setBLEProcess[%s]: %d\n", address, step);
    }

    public void startFirstCommand(String address, int mSec, boolean bReadTruBleName) {
        SdmHandler.gLogger.putt("DeviceHandler.startFirstCommand[%s] in %d ms (BLE name read: %B)\n", address, mSec, bReadTruBleName);
        // LeDevice asks with 100 ms; a second call replaces the session the first one started.
        postDelayed(() -> startScannerSession(address), mSec);
    }

    public void updateDeviceInBtService(String address, String newName, String bleName) {
        SdmHandler.gLogger.putt("DeviceHandler.updateDeviceInBtService[%s]: %s (%s)\n", address, newName, bleName);
        // Only a device that already has a session gets a new one, which takes the device's
        // changed names when ParseThread builds its ScannerHandler.
        if (sessions.containsKey(address)) startScannerSession(address);
    }

    public void ParseTruBleName(int status, String address, String newName, String bleName) {
        SdmHandler.gLogger.putt("DeviceHandler.ParseTruBleName[%s]: status %d, name %s, BLE name %s\n", address, status, newName, bleName);
    }

    public void onBatteryLevel(String address, int level) {
        SioDevice device = DeviceListSingleton.getInstance().getDevice(address);
        if (device != null) SioDeviceAccessorSpp.getDevice().setBatteryLevel(device, level);
    }

    //---- the USB layer's messages (SioUSB)

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        String address = bundle.getString("address");
        if (msg.what == ConstantsUSB.MSG_CONNECTION_STATUS) {
            // arg1 holds the state; connected starts the session after the state is reported.
            setState(address, msg.arg1);
            if (msg.arg1 == SioUSB.STATE_CONNECTED) startScannerSession(address);
        } else if (msg.what == ConstantsUSB.MSG_RECEIVE_DATA) {
            // A null UUID makes the session treat the bytes as plain data; arg1 is the length.
            onReceivedData(address, null, bundle.getByteArray("data"), msg.arg1);
        }
    }
}
