/*
 * Bridges the BLE library singleton and the rest of the device manager. It registers itself for
 * connection, scanner and data callbacks, then passes what it receives on to a DeviceHandler set
 * through setBtHandler and to the CallbacksSender instance. Per-device work goes through
 * listLeDevices, which gains a fresh LeDevice when a device reports connection state 3 and loses
 * it on states 0 and 4; data, battery and mode calls for an address act only while that entry
 * exists. After characteristics are found, the name-read results handled in onTruBleName decide
 * whether startFirstCommand runs. An optional HidModeEngine, started by readHidMode or
 * writeHidMode, diverts one address's incoming data until it reports a result.
 */
package com.garrobex.serialdevicemanager.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garrobex.blelib.BLECommand;
import com.garrobex.blelib.BLEDeviceList;
import com.garrobex.blelib.BLEHandlerSingleton;
import com.garrobex.blelib.DeviceSerializable;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.blelib.LIBHandler;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.blelib.LIBHandlerAPIscanner;
import com.garrobex.blelib.LIBHandlerAPItruconnect;
import com.garrobex.blelib.ServiceCharacteristic;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.TruConnectScanner;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacksDiscoverBle;
import com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Класс BleHandler (компонент SDM) предназначен для подключения/отключения BLE устройств
 * и передачи/приема данных.
 */
public class BleHandler implements LIBCallbacks, LIBCallbacksScanner,  LeDevice.iLeDevice
{
    /**
     * All three handler fields are taken from BLEHandlerSingleton.getInstance(), each seen through
     * a different library interface: general calls, scanning and TruConnect name reads.
     */
    public LIBHandlerAPI mBLEHandler;
    public LIBHandlerAPIscanner mBLEHandler_scan;
    public LIBHandlerAPItruconnect mBLEHandlerTru;
    /**
     * Keyed by device address; entries are added and removed only in onConnectionStatus.
     */
    protected SearchableList<LeDevice> listLeDevices; // список BLE-устройств

    iSdmCallbacksDiscoverBle callbacks_discover; //callback for BLE scanning (discover)
    CallbacksSender callbacks; //all callbacks

    boolean bBLEServiceDisConnected; //Status of BLE-Service

    public boolean bRegistredInService; //Приложение подписано на сообщения BleHandler.LIBCallbacks

    public BleHandler(Context context)
    {
        bBLEServiceDisConnected = false;
        BtServiceHandler = null;
        bRegistredInService = false;
        mContext = context;

        callbacks = CallbacksSender.getInstance();

        listLeDevices = new SearchableList<LeDevice>();
        mBLEHandler = BLEHandlerSingleton.getInstance();
        mBLEHandlerTru = BLEHandlerSingleton.getInstance();
        mBLEHandler_scan = BLEHandlerSingleton.getInstance();

        // Callbacks are registered with the library before init runs. A non-zero init code is
        // turned into text by SdmError and shown as a toast through the DeviceHandler held by
        // SdmSingleton, because BtServiceHandler is still null at this point.
        mBLEHandler.SetCallbacks(this);
        mBLEHandler_scan.SetCallbacksScanner(this);

        devListSingl = DeviceListSingleton.getInstance();

        if (mBLEHandler != null) {
            mBLEHandler.setLogger(SdmHandler.gLogger);
            int error = mBLEHandler.init(mContext);
            if (error != 0) {
                showToast("BleLib init:" + SdmError.getErrorString(error), null);
            }
        }

    }
    /**
     * Looks up the DeviceHandler through SdmSingleton rather than the BtServiceHandler field, so
     * it does not depend on setBtHandler having been called; with no SdmHandler or no handler the
     * text is dropped.
     */
    private void showToast(String text, String name) {
        SdmHandler sdm = SdmSingleton.getInstance();
        if (sdm != null) {
            DeviceHandler BtServHandler = sdm.getDeviceHandler();
            if (BtServHandler != null) BtServHandler.showToast(text, name);
        }
    }

    /**
     * An iBoundState above zero connects, and zero or below disconnects. Without the
     * BLUETOOTH_CONNECT permission nothing is sent to the library; the DeviceHandler gets state 1,
     * the same value it gets when the library returns a non-zero code for either request.
     */
    public void ConnectDisconnect(String address, int iBoundState, boolean bCheckDeviceExist)
    {
        if (!CheckPermissionsBluetooth.hasBluetoothConnectPermissions(mContext)) {
            if (BtServiceHandler != null)
                BtServiceHandler.setBLEState(address, 1);
            ToastSdm.toastInfo (mContext, "BLUETOOTH_CONNECT permission is needed", Toast.LENGTH_SHORT);
            return;
        }
        if (iBoundState > 0) {
            //Подключение устройства через BleLib
            int err = mBLEHandler.connect(address, bCheckDeviceExist);
            if (err != 0) {
                if (BtServiceHandler != null)
                    BtServiceHandler.setBLEState(address, 1);
            }
        }
        else {
            //Отключение устройства через BleLib
            int err = mBLEHandler.disconnect(address, false);
            if (err != 0) {
                if (BtServiceHandler != null)
                    BtServiceHandler.setBLEState(address, 1);
            }
        }
    }

    public void setCallbacksDiscover(iSdmCallbacksDiscoverBle cb) {
        callbacks_discover = cb;
    }
    /**
     * BtServiceHandler stays null until setBtHandler is called, which is why most uses below check
     * it first.
     */
    DeviceListSingleton devListSingl;
    DeviceHandler BtServiceHandler;
    Context mContext;

    /**
     * Pairs with the constructor: library deinit runs first, then both callback registrations made
     * there are removed.
     */
    public void deinit() {
        SdmHandler.gLogger.putt("BleHandler.deinit()\n");
        //Закрываем соединение BleLib
        mBLEHandler.deinit();
        //Снимаем все callbacks, обязательно
        mBLEHandler.UnregisterCallbacks(this);
        mBLEHandler_scan.UnregisterCallbacksScanner(this);
    }

    //Передача данных, полученных от BleLib, в DeviceHandler
    @Override
    public void sendBleData(String address, String uuid, byte[] data, int len) {
        // There is no null check here, so setBtHandler must have run before the library delivers
        // data; the same holds in startFirstCommand and sendBatteryLevel.
        BtServiceHandler.sendBleData(address, uuid, data, len);
    }

    //Установка обработчика DeviceHandler
    public void setBtHandler(DeviceHandler handler)
    {
        BtServiceHandler = handler;
    }
    //Установка режима
    public void SetCmdMode(String address)
    {
        // Acts only while the address has a LeDevice, that is between connection state 3 and state
        // 0 or 4. writeMode(1) is the opposite call to the writeMode(0) used in onTruBleName when
        // the name read fails.
        LeDevice lDevice = listLeDevices.get(address);
        if (lDevice != null) lDevice.writeMode(1);
    }
    //Установка задержки записи BLE
    public void setDelayBleBlock(String address, int delay) {
        mBLEHandler.setWriteTimeout(address, delay);
    }

    /*Функция автоматического подключения*/
    public void setAutoReConnect(boolean bConnect) {
        // Passes the literal "all" in place of a device address, in a single library call.
        mBLEHandler.setAutoConnect("all", bConnect);
    }

    /****** Реализация интерфейса LIBCallbacks  ******/
    @Override
    public void onBLEServiceConnected() {
    }
    @Override
    public void onBLEServiceDisConnected() {
        // The constructor is the only place in this class that clears this flag; while it is set,
        // onNotification stops logging.
        bBLEServiceDisConnected = true;
        SdmHandler.gLogger.putt("--- onBLEServiceDisConnected ---\n");
    }

    @Override
    public void RegistredInService() {
        SdmHandler.gLogger.putt("BleHandler.RegistredInService()\n");
        // Sets the flag, tells the DeviceHandler (if one is set) that init is finished, then
        // notifies the app callbacks, in that order.
        bRegistredInService = true;
        if (BtServiceHandler != null) {
            BtServiceHandler.setInitFinished();
        }
        callbacks.onInitIsFinished();
    }

    @Override
    public void onConnectionStatus (String address, String name, int newState) //connect/disconnect device
    {
        // States 1, 2 and 5 are only forwarded. State 3 is not forwarded here: the DeviceHandler
        // sees process 1 now and process 2 in onCharacteristics, and in this class it gets state 3
        // only later, from startFirstCommand. Any other value is ignored.
        switch (newState) {
            case 1:
            case 2:
            case 5:
                if (BtServiceHandler != null)
                    BtServiceHandler.setBLEState(address, newState);
                break;
            case 3: //Устройство подключено
                //начало обнаружения GATT характеристик устройства
                if (BtServiceHandler != null)
                    BtServiceHandler.setBLEProcess(address, 1);

                LeDevice lDevice = listLeDevices.get(address);
                // A leftover entry for the same address is dropped, so the new connection starts
                // with a fresh LeDevice and carries no state from the earlier one.
                if (lDevice != null) {
                    SdmHandler.gLogger.putt("LeDevice already in list!!! Removed. [%s]\n", address);
                    listLeDevices.remove(address);
                }
                lDevice = new LeDevice(address, this);
                listLeDevices.add(lDevice);

                // Links the new LeDevice to the SioDevice with this address through
                // SioDeviceAccessorBle, if the device list knows that address.
                SioDevice device = devListSingl.getDevice(address);
                if (device != null) {
                    SioDeviceAccessorBle sdmAccess = SioDeviceAccessorBle.getDevice();
                    sdmAccess.setBleDevice(device, lDevice);
                }
                break;
            case 0: //Устройство отключено
            case 4:
                // Detaches the LeDevice from the SioDevice, removes it from the list, then
                // forwards the state; later data for this address is only logged as a null device
                // in onDataRead.
                SioDevice sioDevice = devListSingl.getDevice(address);
                if (sioDevice != null) {
                    SioDeviceAccessorBle sdmAccess = SioDeviceAccessorBle.getDevice();
                    sdmAccess.setBleDevice(sioDevice, null);
                }
                listLeDevices.remove(address);
                if (BtServiceHandler != null)
                    BtServiceHandler.setBLEState(address,newState);
                break;
            default:
                break;
        }
    }

    //The BLE stack has returned bluetooth device scan result
    @Override
    public void onFoundBLEDevice(ScanResult result, BLEDeviceList uuids) {}
    @Override
    public void onFoundBLEDevice(BluetoothDevice device, int rssi, BLEDeviceList uuids) {
        // Found devices, scan end and scan errors go only to the discover callback; if
        // setCallbacksDiscover has not set one, they are dropped. The ScanResult overload above
        // does nothing.
        if (callbacks_discover != null) {
            callbacks_discover.onFoundDeviceBLE(device, rssi);
        }
    }
    @Override
    public void onScanFinished() {
        if (callbacks_discover != null) {
            callbacks_discover.onScanFinishedBLE();
        }
    }
    @Override
    public void onErrorScanner(String errorMessage) {
        if (callbacks_discover != null) {
            callbacks_discover.onErrorDiscoverBLE(errorMessage);
        }
    }

    @Override
    //Result of a BLE command execution
    public void onResultOfCommand(String address, int state, BLECommand command) {
        // Any positive state counts as a failure: it is logged and reported to the app with the
        // command's text. Zero and negative states are ignored.
        if (state > 0) {
            //Логирование
            String process = String.format("onResultOfCommand: Address:%s State:%d\nErrorMessage:%s\n", address, state, command.toString());
            SdmHandler.gLogger.putt(process);
            callbacks.onError(address, state, String.format("BLE error: %s", command.toString()));
        }
    }

    //Старт процедуры работы с устройством после установки соединения
    @Override
    public void startFirstCommand(String address, int mSec, boolean bReadTruBleName) {
        // State 3 is reported to the DeviceHandler here rather than in onConnectionStatus. A
        // battery read is then started through the LeDevice before the DeviceHandler runs its own
        // first command.
        BtServiceHandler.setBLEState(address, 3);

        ReadBatteryLevel(address);

        BtServiceHandler.startFirstCommand(address, mSec, bReadTruBleName);
    }

    //onCharacteristics - получение списка характеристик устройства
    @Override
    public void onCharacteristics(String address, ArrayList<ServiceCharacteristic> Characteristics) {
        // Characteristics for an address without a LeDevice are ignored. The LeDevice works out
        // its service type from them, and that type is then stored in the device list.
        LeDevice lDevice = listLeDevices.get(address);
        if (lDevice != null) {
            if (BtServiceHandler != null) {
                BtServiceHandler.setBLEProcess(address, 2);
            }
            lDevice.onCharacteristics(Characteristics);
            devListSingl.setBleServiceType(address, lDevice.getBleServiceType());

            // A running HID engine is told about this address, although the engine's own address
            // is not compared with it here.
            if (hidModeEngine != null) {
                hidModeEngine.onConnected(address);
            }
        }
    }
    //onDataRead - прием данных из BLE
    @Override
    public void onDataRead(String address, String uuid, byte[] data) {
        // While a HID engine runs for this address, its data goes to the HID handler and none
        // reaches the LeDevice; other devices' data goes on to theirs.
        LeDevice ledev = listLeDevices.get(address);
        if (ledev != null) {
            if(hidModeEngine != null && hidModeEngine.address.equals(address)) {
                hidModeHandler(uuid, data);
            }
            else {
                ledev.onDataRead(uuid, data);
            }
        }
        else {
            // Data for an address with no LeDevice, for example after state 0 or 4, is only logged
            // and then dropped.
            SdmHandler.gLogger.putt("***** onDataRead.NULL device. Address: %s", address);
        }
    }
    //onDataWrite - завершение записи данных в BLE
    @Override
    public void onDataWrite(String address, String uuid) {
    }

    @Override
    public void onError(String address, int code, String error_msg) {
        SioDevice sioDevice;
        String dev_name;
        // Code 8 shows the power-cycle dialog, with 5000 as its second argument, once the device's
        // bound-failure count is 3 or more. A count of 2, for example, is only logged.
        if (code == 8){ //GATT error
            sioDevice = devListSingl.getDevice(address);
            if (sioDevice != null) {
                int iBoundStateFailed = sioDevice.getCountBoundFailed();
                SdmHandler.gLogger.putt("BleHandler.onError.GATT_ERROR[%s]: iBoundStateFailed = %d\n", address, iBoundStateFailed);
                if (iBoundStateFailed >= 3) {
                    dev_name = sioDevice.getDeviceName();
                    String sError = String.format("Please power cycled the %s to connect", dev_name);
                    SdmHandler.gLogger.putt("BleHandler.onError.GATT_ERROR[%s] onShowDialog:\n%s\n", address, sError);
                    callbacks.onShowDialog(sError, 5000);
                }
            }
        }
        // This runs separately from the code 8 check above. Any error on a device whose state is 3
        // is passed to the app, and the device is then disconnected; errors for devices in other
        // states are not forwarded.
        sioDevice = devListSingl.getDevice(address);
        if ((sioDevice != null) && (sioDevice.getDeviceState() == 3)) {
            callbacks.onError(address, code, error_msg);
            //Disconnect device
            ConnectDisconnect(address, 0, false);
        }

    }
    //onBleName - получение результата чтения PUBLIC BLE NAME
    @Override
    public void onTruBleName(String address, int value, String bleName) {
        // new_name is filled only in case 4; for every other value it stays at this initial value
        // when passed to ParseTruBleName at the end.
        String strBleName = "";
        String new_name = "";
        SioDevice sioDevice = devListSingl.getDevice(address);
        if (bleName != null) {
            strBleName = "BleName: " + bleName;
        }
        SioDeviceAccessorBle sdmAccess = SioDeviceAccessorBle.getDevice();
        SdmHandler.gLogger.putt("BleHandler.onTruBleName[%s]: status[%d]  [failed_cnt:%d]:%s  %s\n",
                address, value, sdmAccess.getReadBleNameFailed(sioDevice), LIBHandler.getStatusBLENAME(value), strBleName);
        if (sioDevice != null) {
                // Value 4 carries a received name. The device is re-registered in the BT service
                // only when the new name changes the detected scanner type; a rename within the
                // same type only updates the device list.
                switch(value) {
                    case 4: //Был получен PUBLIC BLE NAME
                        String old_name = sioDevice.getDeviceName();
                        new_name = devListSingl.updateBleName(address, bleName);
                        String sTruConName = sioDevice.getDeviceName();
                        if (old_name.equals(sTruConName) == false) {
                            int oldType = ScannerHandler.detectScannerType(old_name, true, sioDevice.getBleServiceType());
                            int newType = ScannerHandler.detectScannerType(sTruConName, true, sioDevice.getBleServiceType());
                            //Обновляем устройство только при смене типа сканера
                            if (oldType != newType) {
                                SdmHandler.gLogger.putt("BleHandler.onTruBleName[%s]: oldName:%s  newNmae:%s [Type: %d -> %d]\n", address, old_name, sTruConName, oldType, newType);
                                SdmSingleton.getInstance().getDeviceHandler().updateDeviceInBtService(address, new_name, sioDevice.getBleName());
                            }
                        }
                        //Если имя устройства короче 3 символов - считаем его пустым
                        if (Objects.requireNonNull(bleName).length() < 3) {
                            String dialogMessage = String.format("Detected blank name, checking genuine of device %s",sioDevice.getDeviceName());
                            SdmHandler.gLogger.putt("BleHandler.onTruBleName. BleNmae is empty:\n%s\n", dialogMessage);
                            // Value 4 expects a non-null bleName, since Objects.requireNonNull
                            // throws otherwise. A name shorter than 3 characters leaves the
                            // need-to-read flag untouched, and the toast and dialog are posted to
                            // the main looper 1000 ms later, shown only if callbacks is still set.
                            new Handler(Looper.getMainLooper()).postDelayed(()->{
                                if (callbacks != null) {
                                    callbacks.onScannerToast(address, dialogMessage);
                                    callbacks.onShowDialog(dialogMessage, 0);
                                    SdmHandler.gLogger.putt("BleHandler.onTruBleName. NeedBleName Enabled Again %s\n", address);
                                }
                            },1000);
                        }
                        else {
                            // A name of three or more characters clears the need-to-read flag both
                            // on the device accessor and in the database.
                            sdmAccess.setNeedBleName(sioDevice, 0);
                            devListSingl.updateNeedToReadBleNameInDB(address, 0);
                        }
                        break;
                    // A failed read adds one to the failure count and returns, skipping the
                    // LeDevice handling and ParseTruBleName below.
                    case 0:  //Получить PUBLIC BLE NAME не удалось
                        sdmAccess.setReadBleNameFailed(sioDevice, sdmAccess.getReadBleNameFailed(sioDevice) + 1);
                        return;
                }
        }

        LeDevice ledev = listLeDevices.get(address);
        if (ledev != null) {
            // Value 6 ends a name read. With 1 or 2 failures and no stored BLE name, it reports
            // value 8 to the DeviceHandler, retries getTruBleName after 100 ms and returns.
            // Otherwise, below 5 failures it starts the first command, first calling writeMode(0)
            // if any read failed. For example, 0 failures starts at once, 3 failures switches the
            // mode and then starts, and 5 or more does neither.
            if (value == 6) { //Чтение BLE NAME завершено
                String get_name = (sioDevice != null) ? sioDevice.getBleName() : null;
                int iBleNameFailed = sdmAccess.getReadBleNameFailed(sioDevice);
                SdmHandler.gLogger.putt("BleHandler.onTruBleName.BLENAME_FINISHED. Failed attempts=%d\n", iBleNameFailed);
                if (iBleNameFailed > 0 && iBleNameFailed <= 2 && (get_name == null || get_name.length() == 0)) {
                    SdmHandler.gLogger.putt("--- RETRY TO READ THE BlE NAME ---\n");
                        //Retry to get Ble Name
                        if (BtServiceHandler != null) {
                            BtServiceHandler.ParseTruBleName(8, address, new_name, bleName);
                        }
                        // new Handler() with no argument binds to the calling thread's looper, so
                        // this callback must arrive on a thread that has one.
                        new Handler().postDelayed(()-> {
                            SdmHandler.gLogger.putt("BleHandler.getTruBleName.postDelayed 100mc\n");
                            getTruBleName(address);
                        },100L);
                        return;
                }
                if (iBleNameFailed < 5) {
                    if (iBleNameFailed > 0) {
                        //Имя получить не удалось - переходим в StreamMode
                        SdmHandler.gLogger.putt("BleHandler.onTruBleName.BLENAME_FINISHED.\nFailed to get BLE_NAME. Need to set STREAM MODE\n");
                        ledev.writeMode(0);
                    }
                    startFirstCommand(address, 500, true);
                }
            }
        }
        // Every value that reaches this point is passed on, including 4 and 6; only case 0 and the
        // retry path return before it.
        if (BtServiceHandler != null) {
            BtServiceHandler.ParseTruBleName(value, address, new_name, bleName);
        }
    }

    @Override
    public void onBleNameBB2e(String address, int value, String bleName) {
        SdmHandler.gLogger.putt("--- onBleNameBB2e ---\n");
        onTruBleName(address, value, bleName);
    }
    @Override
    public void onBleName1862(String address, int value, String bleName) {
        SdmHandler.gLogger.putt("--- onBleName1862 ---\n");
        onTruBleName(address, value, bleName);
    }
    //Прием слушаемого сообщения
    @Override
    public void onNotification(String address, int type, ArrayList<DeviceSerializable> devices) {
        if (!bBLEServiceDisConnected) {
            int dev_count = 0;
            if (devices != null) dev_count = devices.size();
            String log = String.format("BleHandler.onBleNotification: Address:%s State:%d Connected device: %d\n", address, type, dev_count);
            SdmHandler.gLogger.putt(log);
        }
    }
    @Override
    public void sendBatteryLevel(String address, int batteryLevel) {
        SdmHandler.gLogger.putt("sendBatteryLevel [%s]: %d\n", address, batteryLevel);
        // The battery level is handed straight to the DeviceHandler.
        BtServiceHandler.onBatteryLevel(address, batteryLevel);
    }
    /**
     * Does nothing for an address without a LeDevice; startFirstCommand calls this right after
     * reporting state 3.
     */
    public void ReadBatteryLevel(String address) {
        //Ищем устройства в списке
        LeDevice lDevice = listLeDevices.get(address);
        if (lDevice != null) {
            lDevice.ReadBatteryLevel();
        }
    }

    /**
     * Goes through the TruConnect view of the library; the retry path in onTruBleName calls it
     * again after 100 ms.
     */
    public int getTruBleName(String address) {//TruConnect implementation method
        return mBLEHandlerTru.getTruBleName(address);
    }
    /*Интерфейсы для работы с HID mode*/
    iHidModeCallback hidModeInterfaceLocal;
    /**
     * Only one engine is held at a time. A new read or write replaces any running one, and the
     * wrapper callbacks clear it once a result comes back, which sends onDataRead traffic back to
     * the LeDevice.
     */
    HidModeEngine hidModeEngine;
    /**
     * Returns 0 whether or not an engine started. With no LeDevice for the address nothing runs
     * and the callback is never called, unlike writeHidMode, which returns 4 in that case.
     */
    public int readHidMode(String address, iHidModeCallback callback) {
        int res = 0;
        SdmHandler.gLogger.putt("BleHandler.readHidMode [%s]\n", address);
        LeDevice lDevice = listLeDevices.get(address);
        if (lDevice != null) {
            //Запускаем HidModeEngine
            hidModeInterfaceLocal = new iHidModeCallback() {
                @Override
                public void onWriteHidModeResult(String address, int result) {
                    callback.onWriteHidModeResult(address, result);
                    if (hidModeEngine != null) hidModeEngine = null;
                }
                @Override
                public void onReadHidModeResult(String address, int mode) {
                    SdmHandler.gLogger.putt("BleHandler.onReadHidModeResult [%s]. iHidMode: %d\n", address, mode);
                    callback.onReadHidModeResult(address, mode);
                    if (hidModeEngine != null) hidModeEngine = null;
                }
            };
            hidModeEngine = new HidModeEngine(address, mBLEHandler, mContext, hidModeInterfaceLocal);
            hidModeEngine.start();
        }
        return res;
    }
    //Обработка данных характеристик в режиме HID
    void hidModeHandler(String uuid_str, byte[] data) {
        // For the mode characteristic only the first byte goes to the engine, and empty data is
        // skipped. TRUCONNECT_TX data is passed whole, and other UUIDs are dropped.
        if (hidModeEngine == null) return;
        if (TruConnectScanner.CHARACTERISTIC_TRUCONNECT_MODE_UUID.equals (uuid_str)) {
            if (data != null && data.length > 0) hidModeEngine.onModeByte(data[0]);
        }
        else if (LeDevice.TRUCONNECT_TX.equals (uuid_str)) {
            hidModeEngine.onData(data);
        }
    }

    /**
     * Returns 4 when the address has no LeDevice and 0 otherwise. mode and enableUfNotes go to
     * HidModeEngine.start, and the result comes back through callback, after which the engine
     * field is cleared.
     */
    public int writeHidMode(String address, int mode, boolean enableUfNotes, iHidModeCallback callback)
    {
        int res = 0;
        SdmHandler.gLogger.putt("BleHandler.writeHidMode [%s]: HidMode: %d\n", address, mode);
        LeDevice lDevice = listLeDevices.get(address);
        if (lDevice != null) {
            hidModeInterfaceLocal = new iHidModeCallback() {
                @Override
                public void onWriteHidModeResult(String address, int result) {
                    SdmHandler.gLogger.putt("BleHandler.writeHidMode [%s]. result: %d\n", address, result);
                    callback.onWriteHidModeResult(address, result);
                    if (hidModeEngine != null) hidModeEngine = null;
                }
                @Override
                public void onReadHidModeResult(String address, int mode) {
                    callback.onReadHidModeResult(address, mode);
                    if (hidModeEngine != null) hidModeEngine = null;
                }
            };
            hidModeEngine = new HidModeEngine(address, mBLEHandler, mContext, hidModeInterfaceLocal);
            hidModeEngine.start(mode, enableUfNotes);
        }
        else {
            res = 4;
        }
        return res;
    }
}
