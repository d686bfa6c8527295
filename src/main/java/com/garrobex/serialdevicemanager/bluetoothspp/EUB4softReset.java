/*
 * Soft-resets a Bluetooth serial scanner by creating a temporary "EUB4reboot" ScannerHandler that
 * reports back through this object's callbacks. makeReset stores the device, raises the reset flag
 * and starts the scanner's configuration. While that scanner exists, onReceiveBluetoothData feeds
 * it the device's incoming bytes, and SendMessage carries its requests (mode writes and reads,
 * data sends, toasts) to the BLE device or to CallbacksSender. After a 3000 ms delay on the main
 * looper, the temporary scanner is released, the flag is cleared and SdmSingleton reconfigures the
 * scanner for the same address.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.scanners.ByteArrayBuffer;
import com.garrobex.scanners.ScannerCallbacks;
import com.garrobex.scanners.ScannerCommands;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.TruConnectScanner;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.nio.charset.StandardCharsets;

class EUB4softReset implements ScannerCallbacks{
    Context context;
    /**
     * Set true by makeReset and cleared only by its delayed cleanup, so isProcessReset reports
     * whether a reset is still running.
     */
    boolean bProcReset = false;
    /**
     * Assigned only in makeReset; before that, commands 180 and 181 only log and
     * onReceiveBluetoothData ignores all data.
     */
    SioDevice device;

    ScannerCommands mScanner;

    EUB4softReset(Context context){
        this.context = context;
    }

    @Override
    public void SendMessage(String id, int cmd, int m1, int m2,
                            Object data) {

        LeDevice bleDev;
        SdmHandler.gLogger.putt("EUB4TruConnectReset.ScannerLibCallbacks.cmd: %d \n", cmd);

        // Commands are matched by literal codes; any other code is only logged above and otherwise
        // ignored.
        switch (cmd) {
            // toast message
            case 12:
                CallbacksSender.getInstance().onScannerToast(id,(String)data);
                break;
            // set TruConnect mode
            case 180:
                SdmHandler.gLogger.putt("EUB4softReset.HandleMessage:BluetoothService.MESSAGE_SET_TRUCONNECT_MODE: tru_mode:%d\n",m1);
                if(device!= null) {
                    bleDev = SioDeviceAccessorSpp.getDevice().getBleDevice( device );
                    if( bleDev != null)
                        bleDev.writeMode(m1);
                    else
                        SdmHandler.gLogger.putt("EUB4softReset.HandleMessage:writeMode: bleDev == null\n");
                }
                else
                    SdmHandler.gLogger.putt("EUB4softReset.HandleMessage:writeMode: device == null\n" );

                // Mode 0 also reports monitor state 4, even when no device or BLE device was found
                // for the write.
                if (m1 == 0) {
                    CallbacksSender.getInstance().onDataStreamMonitorState(id, 4);
                }
                break;
            // get TruConnect mode
            case 181:
                SdmHandler.gLogger.putt("EUB4softReset.HandleMessage:BluetoothService.MESSAGE_GET_TRUCONNECT_MODE\n");
                if(device!= null) {
                    bleDev = SioDeviceAccessorSpp.getDevice().getBleDevice(device);
                    if(bleDev != null)
                        bleDev.readMode();
                    else
                        SdmHandler.gLogger.putt("EUB4softReset.HandleMessage:readMode: bleDev == null\n");
                }else{
                    SdmHandler.gLogger.putt("EUB4softReset.HandleMessage:readMode: device == null\n" );
                }
                break;
            // data received from the scanner
            case 115:
                SdmHandler.gLogger.putt("EUB4softReset.ScannerLibCallbacks.data: %d \n", new String((byte[]) data, StandardCharsets.UTF_8));
                break;
            // data to send to the device
            case 103:
                SdmHandler.gLogger.putt("EUB4softReset.HandleMessage:BluetoothService.MSG_SEND_DATA\n");
                // Unlike 180 and 181, this looks the device up by the callback id instead of using
                // the stored device; a missing device, a missing BLE device or null data drops the
                // send.
                SioDevice dev = DeviceListSingleton.getInstance().getDevice(id);
                if( dev != null) {
                    bleDev = SioDeviceAccessorSpp.getDevice().getBleDevice(dev);
                    if ((data != null) && (bleDev != null))
                        bleDev.writeData(new String(((byte[]) data), StandardCharsets.UTF_8));
                }
                break;
        }
    }

    @Override
    public void MgapPushVariable(String var, String tag, String val) {};

    boolean isProcessReset(){
        return bProcReset;
    }

    public void makeReset(SioDevice device){
        this.device = device;
        bProcReset = true;
        SdmHandler.gLogger.putt("EUB4softReset.makeReset. Create 'EUB4reboot' scanner\n");
        mScanner = new ScannerHandler(this.device.getDeviceAddr(), "EUB4reboot", this.device.getBleName(), this,
                2, SdmHandler.gLogger, this.context, this.device.getBleServiceType());
        // Replies to the configuration arrive through onReceiveBluetoothData, which forwards them
        // only while mScanner is non-null.
        mScanner.startConfig();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post( () -> {
            // A Handler built without a looper binds to the current thread's looper, which here is
            // the main one because this runs inside the outer post.
            new Handler().postDelayed(() -> {

                mScanner.releaseResource();
                // Once this is null, later incoming data for the device is no longer forwarded.
                mScanner = null;
                bProcReset = false;
                SdmHandler.gLogger.putt("EUB4softReset.reconfigScanner EUB4\n");
                SdmSingleton.getInstance().reconfigScanner(this.device.getDeviceAddr());
            }, 3000);

        });
    }
    public void onReceiveBluetoothData(String address, String inCharacteristic, byte[] data) {
        if( (null != device) && (device.getDeviceAddr().equals(address)) ) {
            if (null != mScanner && null != data) {
                ByteArrayBuffer responseBuffer = new ByteArrayBuffer(0);
                // For the mode characteristic, the UUID string's bytes go in front of the payload
                // so the scanner can tell where it came from; other characteristics pass only the
                // raw bytes.
                if(inCharacteristic.equals(TruConnectScanner.CHARACTERISTIC_TRUCONNECT_MODE_UUID)){
                    byte[] d = inCharacteristic.getBytes();
                    responseBuffer.append(d, 0, d.length);
                    responseBuffer.append(data, 0, data.length);
                    mScanner.attach_with_characteristic(responseBuffer);
                } else {
                    responseBuffer.append(data, 0, data.length);
                    mScanner.attach(responseBuffer);
                }

                String s_tmp = new String(data);
                if( s_tmp.length()>0 ) {
                    // One parse per split line. For example, "A\nB\n" splits into two parts, so
                    // there are two parses. "\n" alone gives zero parts, but the do-while still
                    // parses once.
                    int cntTerminator = (s_tmp.split("\n")).length;
                    SdmHandler.gLogger.putt("EUB4softReset.onReceiveBluetoothData[L=%d]:%s\n", cntTerminator, s_tmp);
                    do { mScanner.parse(); } while( --cntTerminator > 0 );
                }
            }
        }
        // Logged on every call, including calls whose data was forwarded.
        SdmHandler.gLogger.putt("EUB4softReset.onReceiveBluetoothData. return false\n");
    }
}
