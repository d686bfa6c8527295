/*
 * Keeps one process-wide manager of USB serial devices that resolves a requested address to an
 * attached UsbDevice, gets USB permission for it, opens it as a SioUsbDevice and reports each
 * state change to a Handler as a MSG_CONNECTION_STATUS message. connect parses the product and
 * vendor ids from a description, finds the device by name with a fallback to those ids, records
 * its assigned name and then either opens it at once, when permission is already held, or asks the
 * system for permission through a broadcast PendingIntent. init must run before opening, closing
 * or finding devices, because it creates the list of open devices that closeDevice, deinit,
 * findDevice and openDevice all use. connect and disconnect store the Handler that later state
 * messages and received data go to, and until one is stored, state changes are neither sent nor
 * recorded. Device discovery, lost devices and the first attached device are passed on to a
 * separate listener when one is set.
 */
package com.garrobex.siousblib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garrobex.loggerlib.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manages connections to USB devices and reports their state to a Handler.
 */

public class SioUSB  {
    private static final String TAG = "SioUSB";
    private static final boolean D = true; // Set to true to do log in logcat

    /**
     * State codes travel as arg1 of each MSG_CONNECTION_STATUS message, and the device address
     * goes in the bundle under "address".
     */
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTION_FAIL = 1;       // unable to start connection
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    public static final int STATE_CONNECTION_LOST = 4;
    public static final int STATE_DISCONNECTING = 5;
    public static final int STATE_TRYING = 6;

    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    static SioUSB instance = null;
    private int mState;
    Context m_context = null;
    iSDMCallbackDiscoverUSB listener;
    /**
     * Replaced by the logger passed to init, so messages logged before init go to this default
     * logger.
     */
    static Logger gLogger = new Logger();
    /**
     * Holds the devices opened through openDevice; it stays null until init runs.
     */
    ArrayList<SioUsbDevice> m_devices;
    /**
     * Set by connect and disconnect; setState returns early while it is null.
     */
    Handler handler;
    public Map<String, Long> attachedDeviceWithTime = new HashMap<String, Long>();
    public Map<String, Long> detachedDeviceWithTime = new HashMap<String, Long>();

    public static SioUSB getInstance(Context context){
        if (instance == null){
            instance = new SioUSB(context);
        }
        return instance;
    }

    /**
     * connect stores each assigned name under two keys, the device's USB name and the address as
     * given, while openDevice reads it back under the system device name.
     */
    private Map<String, String> mapOfDeviceWithAssignedName = new HashMap<String, String>();

    /**
     * Set the current connection state and report it to the Handler.
     */
    private synchronized void setState(int state, String address) {
        // With no Handler, the state change is dropped entirely, so mState keeps its old value.
        if (handler == null){
            return;
        }
        if (D){
            Log.d(TAG, "setState() " + mState + " -> " + state);
            gLogger.putt("SioUSB.setState %d -> %d\n", mState, state);
        }
        mState = state;
        // Give the new state to the Handler so the UI Activity can update
        Message msg = handler.obtainMessage(ConstantsUSB.MSG_CONNECTION_STATUS, state, 0);
        Bundle bundle = new Bundle();
        if (address != null) bundle.putString("address", address);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Constructor. Prepares a new USB connection session.
     * @param context  The UI Activity Context
     */
    private SioUSB(Context context) {
        // Holding the application context keeps this long-lived singleton from retaining the
        // Activity that was passed in.
        m_context = context.getApplicationContext();
        m_usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
    }

    public void closeDevice(UsbDevice device) {
        if (D){
            Log.d(TAG, "closeDevice()");
            gLogger.putt("SioUSB.closeDevice %s\n", device.getDeviceName());
        }
        SioUsbDevice siodevice = findDevice(device);
        if (siodevice != null){
            if (D) {
                Log.d(TAG, "closeDevice() siodevice not null");
                gLogger.putt("SioUSB.closeDevice OK %s\n", device.getDeviceName());
            }
            // The wrapper leaves the list before it is closed, so findDevice no longer returns it
            // after this point.
            m_devices.remove(siodevice);
            siodevice.closeDevice();
        }else{
            Log.d(TAG, "openDevice unable to close usb device (divice not found)");
            gLogger.putt("SioUSB.unable to close usb device: %s not found\n", device.getDeviceName());
        }
        // STATE_NONE is reported whether or not the device was found and closed.
        setState(STATE_NONE, SioUSBUtils.getUSBDeviceAddress(device));
    }

    public void connect(Handler handler, String address, String deviceName, String assignedName) {
        if (D) {
            Log.d(TAG, "connect() " + address);
            gLogger.putt("SioUSB.connect %s(%s), assigned USB name: %s\n", address, deviceName, assignedName);
        }

        //parse PID and VID from the device description
        String[] lines = deviceName.split("\n");
        String[] psByte = lines[0].split(":");
        String[] vsByte = lines[1].split(":");
        int pid = Integer.parseInt(psByte[1].replace("0x", ""), 16);
        int vid = Integer.parseInt(vsByte[1].replace("0x", ""), 16);
        gLogger.putt("Try to connect to device %04X:%04X\n", pid, vid);
        // Looks the device up by address first and falls back to a matching product and vendor id
        // pair.
        UsbDevice device = getUsbDeviceByName(address, pid, vid);
        mapOfDeviceWithAssignedName.put(SioUSBUtils.getUSBDeviceName(device), assignedName);
        mapOfDeviceWithAssignedName.put(address, assignedName);
        // The Handler is stored before requestPermission, because when permission is already held,
        // openDevice runs synchronously and hands this Handler to the new SioUsbDevice.
        this.handler = handler;
        if (device != null) {
            requestPermission(device);
        } else {
            setState(STATE_CONNECTION_FAIL, address);
        }
    }

    public void deinit(){
        if (D){
            Log.d(TAG, "deinit() ");
            gLogger.putt("SioUSB.deinit\n");
        }
        // Every open device is closed and the list emptied without any state message being sent.
        for (SioUsbDevice siodevice: m_devices) {
            siodevice.closeDevice();
        }
        m_devices.clear();
    }

    public void disconnect(Handler handler, String address, String deviceName) {
        if (D) {
            Log.d(TAG, "disconnect() " + address);
            gLogger.putt("SioUSB.disconnect %s\n", deviceName);
        }
        // The one-argument lookup passes ids of -1, which no real USB id can equal, so only a name
        // match finds the device here.
        UsbDevice device = getUsbDeviceByName(address);
        this.handler = handler;
        if (device != null) {
            closeDevice(device);
        } else {
            // When the device is no longer attached, the described name stands in the address slot
            // of the STATE_NONE message.
            setState(STATE_NONE, deviceName);
        }
    }

    UsbManager m_usbManager;

    /**
     * Returns the system device names in the map's iteration order, or null when there is no
     * UsbManager or no device is attached.
     */
    public String[] enumDevices(){
        gLogger.putt("SioUSB.enumDevices\n");

        if (m_usbManager == null){
            return null;
        }
        HashMap<String, UsbDevice> deviceList = m_usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        if (deviceList.size() > 0){
            String[] values = new String[deviceList.size()];
            int index = 0;
            while(deviceIterator.hasNext()){
                UsbDevice device = deviceIterator.next();
                gLogger.putt("USB devID: %X\n", device.getDeviceId());
                gLogger.putt("USB PID: %X\n", device.getProductId());
                gLogger.putt("USB VID: %X\n", device.getVendorId());
                gLogger.putt("USB name: %s\n", device.getDeviceName());

                values[index] = device.getDeviceName();
                index++;
            }
            return values;
        }
        return null;
    }

    /**
     * Compares the USB name of dev with each open wrapper's name, ignoring case, and returns the
     * first match or null.
     */
    public SioUsbDevice findDevice(UsbDevice dev){
        if (D) {
            Log.d(TAG, "findDevice()");
            gLogger.putt("SioUSB.findDevice %s\n", dev.getDeviceName());
        }

        String USBName = SioUSBUtils.getUSBDeviceName(dev);
        for (SioUsbDevice siodevice: m_devices) {
            if (siodevice.getDeviceName().equalsIgnoreCase(USBName)) {
                if (D) {
                    Log.d(TAG, "findDevice()" + siodevice.getDeviceName());
                    gLogger.putt("SioUSB.findDevice. Device found %s\n", dev.getDeviceName());
                }
                return siodevice;
            }
        }
        if (D) {
            Log.d(TAG, "findDevice() NOT FOUND");
            gLogger.putt("SioUSB.findDevice. Device NOT found %s\n", dev.getDeviceName());
        }
        return null;
    }

    public void foundDevice(UsbDevice device){
        gLogger.putt("SioUSB.foundDevice\n");
        if (listener != null) {
            listener.onFoundUSBDevice(device);
        }
    }

    public UsbDevice getUsbDeviceByName(String deviceName){
       return getUsbDeviceByName(deviceName, -1, -1);
    }

    /**
     * Logs through the old logger before swapping in the new one, and assigns a fresh empty device
     * list; calling it again drops earlier entries without closing them, and it always returns
     * true.
     */
    public boolean init(Logger glogger){
        Log.d(TAG, "init() ");
        gLogger.putt("SioUSB.init\n");
        gLogger = glogger;

        m_usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
        m_devices = new ArrayList<SioUsbDevice>();

        return true;
    }

    /**
     * Returns true only when a new SioUsbDevice is opened; a device already in the list still
     * reports STATE_CONNECTED but returns false.
     */
    public boolean openDevice(UsbDevice dev){
        if (D) {
            Log.d(TAG, "openDevice()");
            gLogger.putt("SioUSB.openDevice %s\n", dev.getDeviceName());
        }
        SioUsbDevice siodevice = findDevice(dev);
        if (siodevice != null){
            if (D) {
                Log.d(TAG, "openDevice()");
                gLogger.putt("device %s is already opened\n", dev.getDeviceName());
            }
            setState(STATE_CONNECTED, SioUSBUtils.getUSBDeviceAddress(dev));
            return false;
        }
        siodevice = new SioUsbDevice(m_context);

        // The assigned name is read under the system device name, so it is null if connect stored
        // it only under other keys.
        if (siodevice.openDevice(handler, dev, mapOfDeviceWithAssignedName.get(dev.getDeviceName()))){
            if (D) {
                Log.d(TAG, "openDevice( siodevice opened)");
                gLogger.putt("SioUSB.openDevice OK %s\n", dev.getDeviceName());
            }
            m_devices.add(siodevice);
            setState(STATE_CONNECTED, SioUSBUtils.getUSBDeviceAddress(dev));
            return true;
        }else{
            if (D) {
                Log.d(TAG, "openDevice() siodevice not opened");
                gLogger.putt("SioUSB.openDevice CAN'T open %s\n", dev.getDeviceName());
            }
            setState(STATE_CONNECTION_FAIL, SioUSBUtils.getUSBDeviceAddress(dev));
            return false;
        }
    }

    public void postListOfAttachedUSBDevices(){
         gLogger.putt("SioUSB.postListOfAttachedUSBDevices\n");

        // Both the UsbManager and the listener are needed; without either, nothing is reported.
        if (m_usbManager == null || listener == null){
            return;
        }
        // Called for its logging alone; the returned names are discarded.
        enumDevices();
        HashMap<String, UsbDevice> deviceList = m_usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        // only the first attached device is reported
        if (deviceList.size() > 0){
            // "First" means first in the HashMap's iteration order, which need not be the order in
            // which devices were attached.
            UsbDevice device = deviceIterator.next();
            listener.onFoundUSBDevice(device);
        }
    }

    public void requestPermission(UsbDevice dev){
        if (D) {
            Log.d(TAG, "requestPermission()");
           gLogger.putt("SioUSB.requestPermission\n");
        }
        if (dev == null) {
            return;
        }else{
            // The hasPermission shortcut runs only on API level 12 and up; on older levels, or
            // with no UsbManager, permission is always requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
                if (m_usbManager != null){
                    if (m_usbManager.hasPermission(dev)){
                        if (D) {
                            Log.d(TAG, "SioUSB.requestPermission.openDevice");
                            gLogger.putt("SioUSB.requestPermission.openDevice\n");
                        }
                        // The device is opened synchronously here, and the result of openDevice is
                        // not passed back to the caller.
                        openDevice(dev);
                        return;
                    }
                }
            }
            if (D) {
                Log.d(TAG, "SioUSB.requestPermission.PendingIntent");
                gLogger.putt("SioUSB.requestPermission.PendingIntent\n");
            }
            // Request code 0 with the same action means repeated calls reuse one PendingIntent.
            // Mutable so the system can fill in the device and granted extras; explicit for Android 14.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(m_context, 0,
                    new Intent(ConstantsUSB.ACTION_USB_PERMISSION).setPackage(m_context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            // On this path the method returns without opening the device; the user's answer
            // arrives later as an ACTION_USB_PERMISSION broadcast.
            requestPermission(dev, permissionIntent);
        }
    }

    /**
     * Posts received bytes to the Handler as MSG_RECEIVE_DATA, with len in arg1 and -1 in arg2.
     */
    public synchronized void sendRawDataToClient(byte[] in, String address, int len) {
        if (D) {
            Log.d(TAG, "sendRawDataToClient");
        }
        // The whole array is copied, not just len bytes, so later reuse of the caller's buffer
        // cannot change the queued data; a 64-byte buffer with len 10 arrives as 64 bytes with
        // arg1 set to 10.
        byte[] data = in.clone();

        // Send the obtained bytes to the UI Activity
        Message msg = Message.obtain(handler, ConstantsUSB.MSG_RECEIVE_DATA, len, -1);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putByteArray("data", data);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    public void setCallbacksDiscover(iSDMCallbackDiscoverUSB cb){
        listener = cb;
    }

    /**
     * Reports STATE_CONNECTION_LOST first and then tells the listener; a null dev is logged as
     * NULL and still passed on to both.
     */
    public void setLostDevice(UsbDevice dev){
        if (dev != null) {
            gLogger.putt("SioUSB.setLostDevice %s\n", dev.getDeviceName());
        }else{
            gLogger.putt("SioUSB.setLostDevice NULL\n");
        }
        setState(STATE_CONNECTION_LOST, SioUSBUtils.getUSBDeviceAddress(dev));
        if (listener != null) {
            listener.onLostUSBDevice(dev);
        }
    }

    /**
     * The address must resolve both to an attached UsbDevice and to a wrapper opened by
     * openDevice; if either lookup fails, the message is dropped and, when D is set, a line is
     * logged.
     */
    public void write(String address, byte[] message){
        if (D) {
            Log.d(TAG, "write to" + address);
            gLogger.putt("SioUSB.write to %s\n", address);
            gLogger.putHex(message);
        }
        //check list of devices
        UsbDevice usbdev = this.getUsbDeviceByName(address);
        if (usbdev != null){
            SioUsbDevice siodev = findDevice(usbdev);
            if (siodev != null){
               siodev.write(message);
            }else{
                if (D) {
                    gLogger.putt("SioUSB.Unable to write: Usb device %s not found\n", SioUSBUtils.getUSBDeviceName(usbdev));
                }

            }
        }else{
            if (D) {
                gLogger.putt("SioUSB. can't write to %s. Device not fond by name\n", address);
            }
        }
    }

    // Method to get usb device by its device name, or by PID/VID if the name doesn't match
    public UsbDevice getUsbDeviceByName(String address, int productID, int vendorId) {
        // Keeps only the first device whose ids match, so a name match found later in the loop
        // still takes precedence; with device A matching by ids and device B by name, B is
        // returned.
        UsbDevice foundByIds = null;
        if (D) {
            gLogger.putt("SioUSB.getUsbDeviceByName (%s) %04X:%04X\n", address, productID, vendorId);
        }
        // With no UsbManager, no device is searched and null is returned.
        if (m_usbManager != null){
            HashMap<String, UsbDevice> deviceList = m_usbManager.getDeviceList();
            if (D) {
                gLogger.putt("SioUSB.getUsbDeviceByName.UsbManager list size: %d\n", deviceList.size());
            }

            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            if (deviceList.size() > 0){
                while(deviceIterator.hasNext()){
                    UsbDevice device = deviceIterator.next();
                    String USBName = SioUSBUtils.getUSBDeviceName(device);
                    // Devices are checked one at a time in map order. A name (or system name) match
                    // on any device wins; the first PID/VID match is returned only when none does.
                    if (USBName.equalsIgnoreCase(address) || device.getDeviceName().equalsIgnoreCase(address)){
                        if (D) {
                            Log.d(TAG, "getUsbDeviceByName() "  + device.getDeviceName());
                            gLogger.putt("SioUSB.getUsbDeviceByName.Found: %s\n", device.getDeviceName());
                        }
                        return device;
                    }else{
                        if (D) {
                            Log.d(TAG, "getUsbDeviceByName() device name not match " + device.getDeviceName());
                            gLogger.putt("SioUSB.getUsbDeviceByName. not Found: %s\n", device.getDeviceName());


                            if ((device.getProductId() == productID) && (device.getVendorId() == vendorId)){
                                gLogger.putt("SioUSB.getUsbDeviceByName. VID & PID Found, get new device name %s\n", device.getDeviceName());
                                if (foundByIds == null) foundByIds = device;
                            }else{
                                gLogger.putt("%s, %04X:%04X\n", SioUSBUtils.getUSBDeviceName(device), device.getProductId(), device.getVendorId());
                            }

                        }
                    }
                }
            }
        }
        // The id match is used only after the loop has finished without any name match.
        if (foundByIds != null) {
            return foundByIds;
        }
        if (D) {
            Log.d(TAG, "getUsbDeviceByName() not found");
            gLogger.putt("SioUSB.getUsbDeviceByName. Device not found by name and by VID/PID\n");
        }
        return null;
    }

    public void requestPermission(UsbDevice device, PendingIntent permissionIntent){
        if (D) Log.d(TAG, "requestPermission()" + device.getDeviceName());
        // Needs a UsbManager from the constructor or from init; the outcome is delivered through
        // permissionIntent.
        m_usbManager.requestPermission(device, permissionIntent);
    }
}
