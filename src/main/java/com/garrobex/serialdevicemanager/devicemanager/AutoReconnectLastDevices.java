/*
 * Reconnects devices from SdmHandler's last-connected list when they turn up in Bluetooth or USB
 * discovery. startSearchingLastDevices sets both flags and posts a delayed runnable on the main
 * looper. That runnable registers this object for USB callbacks and starts Bluetooth discovery.
 * Each finished scan schedules onDeviceListUpdated two seconds later, which stops the local search
 * once every listed device is in state 3 and restarts it otherwise. Found devices are looked up by
 * address and connected unless their state is 2 or 3 or their user intent state is 0. bStart gates
 * all of this work, and stopSearchingLastDevices clears it.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.siousblib.SioUSBUtils;
import com.garrobex.siousblib.iSDMCallbackDiscoverUSB;

/* This class encapsulate the auto connect functionality
 *  it uses the last connected device list from SdmHandler
 *  and tries to connect to them if they are found or in range
 */

public class AutoReconnectLastDevices implements iSdmCallbackDiscoverBluetooth, iSDMCallbackDiscoverUSB {

    SdmHandler sdmHandler;
    Context mContext;
    Handler handler;
    Runnable runnable;
    /**
     * Holds whatever list the last find fetched; the initial empty list is never read, because
     * both find callbacks replace it before use.
     */
    SearchableList<SioDevice> reconnectList = new SearchableList<>();
    /**
     * Set and cleared only by the public start and stop methods; every callback checks it first.
     */
    boolean bStart = false;
    /**
     * True while a local search is meant to run; onDeviceListUpdated clears it when all devices
     * are connected and sets it again on restart.
     */
    boolean bLocalStart = false;
    /**
     * Passed to startDiscoverBluetooth; reset to 2 each time onDeviceListUpdated restarts the
     * search.
     */
    int iTypeScan = 2;

    // delay in ms before re-checking the list after a scan has finished
    private static final long TWO_SECONDS = 2000;

    public AutoReconnectLastDevices (Context context) {
        SdmHandler.gLogger.putt("AutoReconnectLastDevices.create\n");
        mContext = context;
        // Bound to the main looper, so the search runnable and the delayed rechecks run on the
        // main thread whichever thread schedules them.
        handler = new Handler(Looper.getMainLooper());
        sdmHandler = SdmSingleton.getInstance();
    }

    private void startSearchingLastDevicesLocal( int delay) {
        SdmHandler.gLogger.putt("AutoReconnectLastDevices.startSearchingLastDevicesLocal. [TypeScan: %d]\n", iTypeScan);
        // Cancels and replaces any earlier runnable, so stopSearchingLastDevicesLocal cancels the
        // one still pending.
        handler.removeCallbacks(runnable);
        runnable = () -> {
            SdmHandler.gLogger.putt("AutoReconnectLastDevices.re-startSearchingLastDevicesLocal.run()\n");
            sdmHandler.setCallbacksDiscoverUSB(this);
            // Only a return of 0 flips the scan type. For example, with iTypeScan 2 and a return
            // of 0, the next run scans with type 0; any other return keeps 2.
            if(sdmHandler.startDiscoverBluetooth(mContext, iTypeScan, this) == 0) {
                typeScanTrigger();
            }
        };
        handler.postDelayed(runnable, delay);
    }

    private void stopSearchingLastDevicesLocal() {
        SdmHandler.gLogger.putt("AutoReconnectLastDevices.stopSearchingLastDevicesLocal\n");
        handler.removeCallbacks(runnable);
        // Discovery is stopped even if the pending runnable never ran.
        sdmHandler.stopDiscoverBluetooth();
    }

    public void onDeviceListUpdated() {
        SearchableList<SioDevice> lastConnected = sdmHandler.getListLastConnected();
        // An empty list gives n = 0 and nConnected = 0, so bAllConnected is true and a running
        // local search is stopped.
        int n = lastConnected.size();
        int nConnected = 0;
        for (int i=0; i<lastConnected.size(); i++) {
            // device state 3 counts as connected
            if(lastConnected.get(i).getDeviceState() == 3)
                nConnected++;
        }
        boolean bAllConnected = (n == nConnected);
        boolean bScanning = sdmHandler.isScanningBluetooth();
        SdmHandler.gLogger.putt("AutoReconnectLastDevices.onDeviceListUpdated[LastConnectedList list: %d - %d] bScanningBT=%B [AllConnected=%B" +
                "  Start=%B  LocalStart=%B]\n", n, nConnected, bScanning, bAllConnected, bStart, bLocalStart);
        if(bAllConnected && bStart && bLocalStart) {
            SdmHandler.gLogger.putt("AutoReconnectLastDevices.LocalStop\n");
            bLocalStart = false;
            stopSearchingLastDevicesLocal();
        }
        else if(!bAllConnected && bStart && (!bLocalStart || !bScanning)) {
            SdmHandler.gLogger.putt("AutoReconnectLastDevices.LocalStart\n");
            bLocalStart = true;
            iTypeScan = 2;
            startSearchingLastDevicesLocal(100);
        }
    }

    @Override
    public void onErrorBluetoothDiscover(String msg) {
        SdmHandler.gLogger.putt("AutoReconnectLastDevices.onErrorBluetoothDiscover\n");
    }

    @Override
    public void onFoundBluetoothDevice(BluetoothDevice device, int rssi) {
        // Finds are ignored after stopSearchingLastDevices, or when the device is null.
        if(bStart && null != device) {
            // Refreshed on each find, Bluetooth or USB.
            reconnectList = sdmHandler.getListLastConnected();
            SioDevice last_sio_device = reconnectList.get(device.getAddress());
            if (null != last_sio_device) {
                int state = last_sio_device.getDeviceState();
                SdmHandler.gLogger.putt("AutoReconnectLastDevices.onFoundBluetoothDevice [%s] (status=%d) reconnectList=%d\n",
                        device.getAddress(), state, reconnectList.size());
                int stateIntent = last_sio_device.getUserIntentState();
                // The connection is skipped when the state is 2 or 3 or the user intent state is
                // 0.
                if ((state != 2) && (state != 3) &&
                        stateIntent != 0) {
                    sdmHandler.connect(last_sio_device.getDeviceAddr(), last_sio_device.getDeviceName());
                }
            }
        }
    }

    @Override
    public void onFoundUSBDevice(UsbDevice device) {
        if(bStart && null != device) {
            String sDeviceName = SioUSBUtils.getUSBDeviceName(device);
            String sDeviceAddr = SioUSBUtils.getUSBDeviceAddress(device);
            reconnectList = sdmHandler.getListLastConnected();
            // The hex fields print the product id first, then the vendor id.
            SdmHandler.gLogger.putt("AutoReconnectLastDevices.onFoundUSBDevice: (%s)%s, %02X:%02X\n", sDeviceName, sDeviceAddr, device.getProductId(), device.getVendorId());
            SioDevice last_sio_device = reconnectList.get(sDeviceAddr);
            if(null != last_sio_device) {
                int state = last_sio_device.getDeviceState();
                SdmHandler.gLogger.putt("USB Device already in paired list: type = %d\n", last_sio_device.getDeviceType());
                int stateIntent = last_sio_device.getUserIntentState();
                if ((state != 2) && (state != 3) &&
                        stateIntent != 0) {
                    sdmHandler.connect(last_sio_device.getDeviceAddr(), last_sio_device.getDeviceName());
                }
            }
        }
    }

    @Override
    public void onLostUSBDevice(UsbDevice device) {

    }

    @Override
    public void onScanBluetoothFinished(int typeScan) {
        SdmHandler.gLogger.putt("AutoReconnectLastDevices.onScanBluetoothFinished. [TypeScan: %d]\n", typeScan);
        // The posted recheck is not cancelled by stop, but onDeviceListUpdated checks bStart in
        // both branches, so after a stop it only logs. This closes the loop: scan finishes,
        // recheck, possible restart, next scan.
        if(bStart) {
            handler.postDelayed(() -> {
                SdmHandler.gLogger.putt("AutoReconnectLastDevices.re-startDiscoverBluetooth. [TypeScan: %d]\n", typeScan);
                onDeviceListUpdated();
            }, TWO_SECONDS);
        }
    }

    public void startSearchingLastDevices( int delay) {
        SdmHandler.gLogger.putt("AutoReconnectLastDevices.startSearchingLastDevices\n");
        bStart = true;
        // Both flags are set before posting, so a list update arriving during the delay does not
        // start a second search.
        bLocalStart = true;
        startSearchingLastDevicesLocal(delay);
    }

    public void stopSearchingLastDevices() {
        SdmHandler.gLogger.putt("AutoReconnectLastDevices.stopSearchingLastDevices\n");
        // Clearing bStart makes pending rechecks and later finds do nothing.
        bStart = false;
        bLocalStart = false;
        stopSearchingLastDevicesLocal();
    }

    // alternates the scan type between 0 and 2
    void typeScanTrigger() {
        // Called only after startDiscoverBluetooth returns 0, so a failed start keeps the current
        // type.
        if(iTypeScan == 0)
            iTypeScan = 2;
        else
            iTypeScan = 0;
        SdmHandler.gLogger.putt("AutoReconnectLastDevices.typeScanTrigger: %d\n", iTypeScan);
    }

}
