/*
 * Opens an attached USB serial reader through either the FTDI D2xx library or the Android USB host
 * API, and runs a background UsbThread that forwards each received block to
 * SioUSB.sendRawDataToClient together with the device address. openDevice picks a baud rate (9600
 * for the 0x10c4/0xea60 pair, otherwise one looked up from the attached device name), tries the
 * D2xx path when a manager is present, and falls back to the Android API. The thread owns the open
 * handle: the outer write passes data to it, and closeDevice cancels it. write and closeDevice do
 * nothing until openDevice has started a thread, and the thread reads context and
 * m_strDeviceAddress from the outer object.
 */
package com.garrobex.siousblib;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public class SioUsbDevice {
    String attachedUSBDeviceName;
    /**
     * getBaudRateByDeviceName compares names against entries 0 and 3 (both give 9600) and entry 2
     * (gives 19200), so reordering this array changes those rates.
     */
    String[] ASSIGNED_USB_DEVICE_NAMES_EM = {"idChamp EM-RS3", "idChamp EM-RS4", "idChamp EM-NF2", "idChamp EM-NF3", "idChamp EM-NF4", "idChamp NF4"};
    int attemptToReconnect = 1;
    private static final String TAG = "SioUsbDevice";
    private static final boolean D = true;
    UsbManager m_usbManager;
    UsbThread m_thread;
    /**
     * Set by openDevice and sent with every received block, so the receiving side can tell readers
     * apart.
     */
    String m_strDeviceAddress;
    String m_strDeviceName;
    Handler handler;
    UsbDevice usbDevice;
    boolean uart_configured = false;
    Context context;
    /**
     * Read by the constructor to decide whether to fetch the D2xx manager; openDevice clears it
     * for the 0x10c4/0xea60 pair.
     */
    boolean m_bUseFtdiLib = false;
    /**
     * When non-null, openDevice tries the D2xx path before the Android API; null means only the
     * Android API is tried.
     */
    D2xxManager ftdid2xx;

    /**
     * Returns true only for vendor 0x10c4 with product 0xea60; both outcomes are logged.
     */
    private boolean isUsbDeviceCp210(int vid, int pid) {
        if (vid == 0x10c4 && pid == 0xea60) {
            Log.d("USB", "CP210x device detected. Applying CP210x-specific logic.");
            SioUSB.gLogger.putt("CP210x device detected. Applying CP210x-specific logic.\n");
            return true;
        } else {
            Log.d("USB", "Not CP210x USB device. No special logic applied.");
            SioUSB.gLogger.putt("Not CP210x USB device. No special logic applied.");
            return false;
        }
    }

    /**
     * Scans interfaces in index order and returns the first whose subclass and protocol are both
     * 0; the interface class is not checked. A null device or no match gives null, and the
     * no-match case is also logged.
     */
    private UsbInterface findInterface(UsbDevice usbDevice){
        UsbInterface foundInterface = null;
        boolean readerFound = false;
        if(usbDevice == null){
            return null;
        }
        int interfaceCounts = usbDevice.getInterfaceCount();
        Log.d(TAG, "interfaceCounts : "+interfaceCounts);
        for(int i=0;i<interfaceCounts;i++){
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if((usbInterface.getInterfaceSubclass() == 0 && usbInterface.getInterfaceProtocol() == 0)){
                Log.d(TAG, "findInterface: Found Reader");
                SioUSB.gLogger.putt("findInterface[Cnt:%d][ind:%d]: Found Reader\n", interfaceCounts, i);
                foundInterface = usbInterface;
                readerFound = true;
                break;
            }
        }
        if(!readerFound){
            Log.d(TAG, "findInterface: No Reader");
            SioUSB.gLogger.putt("findInterface[%d]: No Reader\n", interfaceCounts);
        }
        return foundInterface;
    }

    /**
     * Holds one backend at a time: the FTDI constructor sets ftDevice, the Android constructor
     * sets connection, usbInterface and the endpoints. run chooses the read loop from whether
     * ftDevice is set, write chooses the send path the same way, and cancel closes whichever
     * backend is present.
     */
    private class UsbThread extends Thread{
        UsbDeviceConnection connection;
        UsbDevice device;
        FT_Device ftDevice = null;
        UsbInterface usbInterface;
        UsbEndpoint inEndpoint;
        UsbEndpoint outEndpoint;
        int baudRate = 115200;
        volatile boolean m_bReadingUsbAndroid = false;

        /**
         * Purges with both flag values 1 and 2 before any reading starts; the baud rate is only
         * stored here and is applied later by setConfig in runFtdiApi.
         */
        public UsbThread(FT_Device ftDev, int baudRate) {
            Log.d(TAG, "create SioUsbDevice()");
            SioUSB.gLogger.putt("SioUsbDevice.UsbThread - FTDI version\n");
            setPriority(Thread.MIN_PRIORITY);
            ftDev.purge((byte) 1);
			ftDev.purge((byte) 2);
            this.ftDevice = ftDev;
            ftDev.isOpen();
            this.baudRate = baudRate;
        }

        /**
         * Sends a vendor-type, host-to-device control request (bmRequestType 0x40) with request
         * 0x00, wValue set to enable and no data stage, with a 1000 ms timeout. The result is only
         * logged, so the constructor goes on even when the request fails.
         */
        private void cp210UartEnable(UsbDeviceConnection connection, int enable) {
            SioUSB.gLogger.putt("SioUsbDevice.cp210UartEnable\n");
            int IFC_ENABLE = 0x00; // Binding interface enable command code
            int requestType = 0x40; // Request type
            int request = IFC_ENABLE; // Request
            int value = enable; // Enable (0x0001) / Disable (0x0000)
            int index = 0x0000; // Port number
            int result = connection.controlTransfer(requestType, request, value, index, null, 0, 1000);
            String status = (enable == 1) ? "enabled" : "disabled";
            if (result >= 0) {
                SioUSB.gLogger.putt("Uart %s.\n", status);
            } else {
                SioUSB.gLogger.putt("Failed to %s UART.\n", status);
            }
        }

        /**
         * Steps run in this order: find the interface, send the enable and baud-rate requests,
         * collect the endpoints, then claim the interface. All of these run on the caller's
         * thread, before start.
         */
        public UsbThread(UsbDeviceConnection connection, UsbDevice usbDevice, int baudRate){
            // The read loop in runAndroidApi runs while this is true; cancel clears it.
            m_bReadingUsbAndroid = true;
            Log.d(TAG, "UsbThread");
            SioUSB.gLogger.putt("SioUsbDevice.UsbThread\n");
            this.connection = connection;
            device = usbDevice;
            usbInterface = findInterface(usbDevice);
            // openDevice opens only a device with an interface that findInterface accepts.
            int endPointCounts = Objects.requireNonNull(usbInterface).getEndpointCount();
            // Both CP210x requests go to every device opened this way, at the rate openDevice chose,
            // before the interface is claimed.
            cp210UartEnable(connection, 1);
            cp210SetBaudRate(connection, baudRate);
            Log.d(TAG, "number of end points found:" + endPointCounts);
            SioUSB.gLogger.putt("SioUsbDevice.number of end points found: %d\n", endPointCounts);
            // When there are several endpoints in one direction, the last one in index order wins.
            for(int i=0;i<endPointCounts;i++){
                UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
                if(usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN){
                    Log.d(TAG, "IN endpoint found");
                    SioUSB.gLogger.putt("SioUsbDevice.IN endpoint found\n");
                    inEndpoint = usbEndpoint;
                }
                if(usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT){
                    Log.d(TAG, "OUT endpoint found");
                    SioUSB.gLogger.putt("SioUsbDevice.OUT endpoint found\n");
                    outEndpoint = usbEndpoint;
                }
            }
            // Passing true asks Android to detach any kernel driver bound to the interface before
            // claiming it.
            this.connection.claimInterface(usbInterface, true);
        }

        /**
         * Sends request 0x1E with wValue 0 and the rate as a 4-byte little-endian payload. For
         * example, 9600 is 0x00002580, which gives the bytes 80 25 00 00, and 115200 is
         * 0x0001C200, which gives 00 C2 01 00.
         */
        private void cp210SetBaudRate(UsbDeviceConnection connection, int baudRate) {
            SioUSB.gLogger.putt("SioUsbDevice.cp210SetBaudRate: %d\n", baudRate);
            int SET_BAUDRATE = 0x1E; // Set baud rate command code
            int requestType = 0x40; // Request type
            int request = SET_BAUDRATE; // Request
            int value = 0;
            int index = 0; // Port number

            byte[] data = new byte[4]; // 4 bytes, little-endian baud rate
            data[0] = (byte) (baudRate & 0xFF);
            data[1] = (byte) ((baudRate >> 8) & 0xFF);
            data[2] = (byte) ((baudRate >> 16) & 0xFF);
            data[3] = (byte) ((baudRate >> 24) & 0xFF);

            int result = connection.controlTransfer(requestType, request, value, index, data, 4, 1000);

            if (result >= 0) {
                SioUSB.gLogger.putt("Baud rate set to %d\n", baudRate);
            } else {
                SioUSB.gLogger.putt("Failed to set baud rate.\n");
            }
        }

        /**
         * Turns caller values into the values passed to D2xx: data bits 7 or 8 (anything else
         * becomes 8), stop bits 1→0 and 2→2 (anything else becomes 0), and parity 0–4 kept as
         * given (anything else becomes 0). runFtdiApi calls it once, with 8, 1, 0, 0.
         */
        public void setConfig(int baudRate, byte dataBits, byte stopBits,
                              byte parity, byte flowControl)
        {
            byte flowControlByte1;
            byte flowControlByte2;
			byte xonByte = 0xB;
			byte xoffByte = 0xD;
			short flowCtrlSetting;


            // Returns without configuring anything when isOpen() reports false, and the caller is not
            // told.
            if (ftDevice.isOpen() == false)
            {
                Log.e("j2xx", "SetConfig: device not open");
                return;
            }

            ftDevice.setBitMode((byte) 0, (byte) 0);

            // configure our port
            ftDevice.setBaudRate(baudRate);

            switch (dataBits)
            {
                case 7:
                    dataBits = 7;
                    break;
                case 8:
                    dataBits = 8;
                    break;
                default:
                    dataBits = 8;
                    break;
            }

			switch (stopBits)
			{
				case 1:
					stopBits = 0;
					break;
				case 2:
					stopBits = 2;
					break;
				default:
					stopBits = 0;
					break;
			}

			switch (parity)
			{
				case 0:
					parity = 0;
					break;
				case 1:
					parity = 1;
					break;
				case 2:
					parity = 2;
					break;
				case 3:
					parity = 3;
					break;
				case 4:
					parity = 4;
					break;
				default:
					parity = 0;
					break;
			}

			ftDevice.setDataCharacteristics(dataBits, stopBits, parity);

			// flowControl 0–3 selects high byte 0, 1, 2 or 4 (anything else gives 0), and the low
			// byte is 0 in every case. The xon and xoff values stay 0xB and 0xD whichever case is
			// taken.
			switch(flowControl)
			{
				case 0:
					flowControlByte1 = 0x0;
					flowControlByte2 = 0x0;
					xonByte = 0xB;
					xoffByte = 0xD;
					break;
				case 1:
					flowControlByte1 = (byte) 0x1;
					flowControlByte2 = 0x0;
					break;
				case 2:
					flowControlByte1 = (byte) 0x2;
					flowControlByte2 = 0x0;
					break;
				case 3:
					flowControlByte1 = 0x4;
					flowControlByte2 = 0x0;
					break;
				default:
					flowControlByte1 = 0x0;
					flowControlByte2 = 0x0;
					xonByte = 0xB;
					xoffByte = 0xD;
					break;
			}

			// Packs byte1 into the high byte and byte2 into the low byte; for example, flowControl
			// 3 gives 0x0400 and flowControl 1 gives 0x0100.
			flowCtrlSetting =  (short)(flowControlByte2 & 0xff);
			flowCtrlSetting |= (short)((flowControlByte1 & 0xff) << 8);
			ftDevice.setFlowControl(flowCtrlSetting, xonByte, xoffByte);

        }
        /**
         * true purges with flag 2 and restarts the library's input task, and false stops that
         * task. runFtdiApi calls it with true once, right after setConfig.
         */
        public void setReceiving(boolean rcv)
        {
            if (rcv)
            {
                ftDevice.purge((byte)2);
                ftDevice.restartInTask();
            }
            else
            {
                ftDevice.stopInTask();
            }
			return;

        }
        /**
         * Blocks in one of the two read loops until cancel stops it; which loop runs depends on
         * which constructor built the thread.
         */
        @Override
        public void run(){
            if(ftDevice != null){
                runFtdiApi(baudRate);
                return;
            }
            runAndroidApi();
        }

        /**
         * Polls every 50 ms and forwards at most 2048 bytes per pass. It stops once cancel has
         * set ftDevice to null.
         */
        private void runFtdiApi( final int baudRate) {
            Log.d(TAG, "UsbThread.runFtdiApi()");
            SioUSB.gLogger.putt("SioUsbDevice.UsbThread.runFtdiApi\n");
            byte[] readBuffer = new byte[2048];
            setConfig(baudRate, (byte)8, (byte) 1, (byte) 0, (byte) 0);
            setReceiving(true);

            while (true)
			{
                // Locking on a local snapshot means cancel, which synchronizes on the same
                // object, cannot close the device in the middle of a read.
                FT_Device lockDevice = ftDevice;
                if (lockDevice == null) {
                    break;
                }
                synchronized (lockDevice)
				{
                    try {
                        // ftDevice is read again here rather than through lockDevice. If cancel
                        // has already set it to null, the call throws NullPointerException, which
                        // the catch below turns into the thread's exit.
                        int available = ftDevice.getQueueStatus();
                        if (available > 0)
                        {
                            Log.d(TAG, "available data in queue, length"+ available);
                            SioUSB.gLogger.putt("available data in queue (%d)\n", available);
                             // Caps a single read at the buffer size; for example, 5000 queued
                             // bytes give a 2048-byte read now, and the rest is read on later
                             // passes.
                             if(available > readBuffer.length){
                                available = readBuffer.length;
                            }

                            int iRead= ftDevice.read(readBuffer, available);
                            if(iRead > 0){
                                Log.d(TAG, "Raw data length: "+iRead);
                                SioUSB.gLogger.putt("SioUsbDevice.Raw data (%d)\n", iRead);
                                SioUSB.gLogger.putHex(readBuffer, iRead);
                                // The same readBuffer is passed on every pass together with iRead,
                                // and only its first iRead bytes come from this read.
                                SioUSB.getInstance(context).sendRawDataToClient(readBuffer,m_strDeviceAddress, iRead);
                            }
                        }
                    }
                    catch (NullPointerException e) {
                        break; // Break the loop to exit the thread.
                    }
				}
                try {
                    // An interrupt is swallowed and the loop continues, so only cancel can stop
                    // it.
                    Thread.sleep( 50 );
                } catch (InterruptedException e) {}
            }
        }
        /**
         * For FTDI, closes the device under its lock (only if isOpen reports true, and any
         * exception is just logged) and then sets ftDevice to null, which runFtdiApi sees on its
         * next check. For the Android path, it releases the interface, closes the connection and
         * sets usbInterface to null, so a second call skips both blocks.
         */
        public void cancel(){
            Log.d(TAG, "cancel()");
            SioUSB.gLogger.putt("SioUsbDevice.UsbThread.cancel\n");
            if(ftDevice != null){
                synchronized (ftDevice){
                    if(true == ftDevice.isOpen()){
						try {
                            ftDevice.close();
                        } catch (Exception e) {
                            SioUSB.gLogger.putt("SioUsbDevice.UsbThread.cancel %s\n", e.getMessage());
                        }
					}
                }
                ftDevice = null;
            }
            if(usbInterface != null && connection != null){
                // The flag is cleared before the connection is closed so that runAndroidApi
                // leaves its loop. Exit can still take up to the 1000 ms read timeout plus 50 ms.
                m_bReadingUsbAndroid = false;
                connection.releaseInterface(usbInterface);
                connection.close();
                usbInterface = null;
            }
        }
        /**
         * Each bulkTransfer blocks for up to 1000 ms, and a zero or negative result (timeout or
         * error) is ignored. inEndpoint must have been found by the constructor, because it is
         * used before the loop starts.
         */
        void runAndroidApi() {
            Log.d(TAG, "runAndroidApi()");
            SioUSB.gLogger.putt("SioUsbDevice.UsbThread.runAndroidApi\n");
            SioUSB.gLogger.putt("SioUsbDevice.UsbThread.runAndroidApi endpoint type: %d, direction: %d\n", inEndpoint.getType(), inEndpoint.getDirection());
            byte[] readBuffer = new byte[2048];
            int iRead =0;
            while(m_bReadingUsbAndroid){
                iRead = connection.bulkTransfer(inEndpoint,readBuffer, readBuffer.length,1000);
                if(iRead > 0){
					Log.d(TAG, "\"Raw data length: "+iRead);
                    SioUSB.gLogger.putt("SioUsbDevice.Raw data (%d)\n", iRead);
                    SioUSB.getInstance(context).sendRawDataToClient(readBuffer,m_strDeviceAddress
                            , iRead);
                }
                try {
                    Thread.sleep( 50 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the caller's thread, not the reader thread, and returns nothing, so callers
         * cannot learn how many bytes went out.
         */
        public void write(byte[] byteBuffer){
            Log.d(TAG, "write()"+ Arrays.toString(byteBuffer));
            SioUSB.gLogger.putt("SioUsbDevice.Send raw data (%d)\n", byteBuffer.length);
            SioUSB.gLogger.putHex(byteBuffer, -1);
			// The FTDI path wins whenever ftDevice is set and isOpen() is true. Otherwise the Android
			// path is used, and the data is dropped if an endpoint or connection is missing.
			if( (ftDevice != null) && (ftDevice.isOpen() == true) ){
			    byte[] rawByteBuffer = byteBuffer;

                // The latency timer is set to 0x10 (16) before every FTDI write, not once at open
                // time.
                ftDevice.setLatencyTimer((byte)0x10);
				{
				    int writtenBytes;
					Log.d(TAG, "try to send data to FTDI device "+rawByteBuffer.length);
					SioUSB.gLogger.putt("SioUsbDevice.try to send data to FTDI device (%d)\n", rawByteBuffer.length);
                    try {
                        // isOpen() is checked again just before the write, and exceptions count as 0
                        // bytes written.
                        if(true == ftDevice.isOpen())
                        {
                            writtenBytes = ftDevice.write(
                                    rawByteBuffer,
                                    rawByteBuffer.length);
                        }
                        else
                        {
                            writtenBytes = 0;
                            SioUSB.gLogger.putt("SioUsbDevice.write ftDev closed!\n");
                        }
                    } catch (Exception e) {
                        writtenBytes = 0;
                        SioUSB.gLogger.putt("SioUsbDevice.write exception: %s\n", e.getMessage());
                        Log.d(TAG, "written bytes "+"Exception! "+ e.getMessage());
                    }
					
					SioUSB.gLogger.putt("SioUsbDevice.written bytes %d\n", writtenBytes);
					Log.d(TAG, "written bytes "+writtenBytes);
                }
            }
            else if((connection == null) || (outEndpoint == null)){
                Log.d(TAG, "SioUsbDevice.write. Device is null");
                SioUSB.gLogger.putt("SioUsbDevice.write. Device is null\n");
            }
            else{
				
				// Sends one byte per bulk transfer with a 100 ms timeout and a 50 ms pause after
				// each byte, so a 10-byte buffer takes at least 500 ms. A byte that fails to send
				// is not retried.
				for(int cnt = 0; cnt < byteBuffer.length; cnt++)
				{
					byte[] rawByteBuffer = {byteBuffer[cnt]};
					Log.d(TAG, "try to send data "+(1));
					SioUSB.gLogger.putt("SioUsbDevice.try to send data (%d)\n", 1);
					int bulkTransfer = this.connection.bulkTransfer(this.outEndpoint,rawByteBuffer, 1,100);
                    if(bulkTransfer > 0){
                        Log.d(TAG, "create SioUsbDevice()");
						SioUSB.gLogger.putt("SioUsbDevice.Sent data (%d)\n", bulkTransfer);
                    }

					try {
						Thread.sleep( 50 );
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
            }
        }
    }

    /**
     * constructor.
     * @param ctx : context
     */
    public SioUsbDevice(Context ctx) {
        Log.d(TAG, "create SioUsbDevice()");
        SioUSB.gLogger.putt("SioUsbDevice.SioUsbDevice\n");
        context = ctx.getApplicationContext();
        // Get USB manager
        m_usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (m_bUseFtdiLib)
        {
            SioUSB.gLogger.putt("FTDI library enabled\n");
            // initialize FTDI
            try {
                SioUSB.gLogger.putt("try to get FTDI manager instance\n");
                ftdid2xx = D2xxManager.getInstance(ctx);
                SioUSB.gLogger.putt("FTDI manager initialized\n");
            } catch (D2xxManager.D2xxException e) {
                Log.d(TAG, "create SioUsbDevice() D2xxManager.D2xxException");
                SioUSB.gLogger.putt("SioUsbDevice.unable to get FTDI instance: %s\n", e.toString());
            }
        }
        else
        {
            Log.d(TAG, "FTDI library disabled, use Android USB API");
            SioUSB.gLogger.putt("FTDI library disabled, use Android USB API\n");
        }
    }

    /**
     * close USB comport.
     */
    public void closeDevice() {
        Log.d(TAG, "closeDevice");
        SioUSB.gLogger.putt("SioUsbDevice.closeDevice\n");
        if(m_thread != null){
            m_thread.cancel();
            try {
                Thread.sleep( 50 );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_thread = null;
        }
    }
    /**
     * get default baudrate by device name
     * @param strDeviceName : device name.
     * @return nDefaultBaudrate
     */
    public int getBaudRateByDeviceName(String strDeviceName) {
        int nDefaultBaudrate = 115200;
        if (strDeviceName != null) {
            if (strDeviceName.equals(UsbDeviceName.SCANFOB_UHF.toString()) ||
                    strDeviceName.equals(UsbDeviceName.SCANFOB_HF.toString()) ||
                    strDeviceName.equals(UsbDeviceName.ICEKEY_UHF.toString()) ||
                    strDeviceName.equals(UsbDeviceName.RE40.toString())) {
                nDefaultBaudrate = 38400;
                Log.d(TAG, "baudRate 38400 "+strDeviceName);
                SioUSB.gLogger.putt("SioUsbDevice.getBaudRateByDeviceName baudRate 38400\n");
            }
            else if (strDeviceName.equals(ASSIGNED_USB_DEVICE_NAMES_EM[0]) ||
                    strDeviceName.equals(UsbDeviceName.DX1.toString()) ||
                    strDeviceName.equals(UsbDeviceName.RS3.toString()) ||
                    strDeviceName.equals(ASSIGNED_USB_DEVICE_NAMES_EM[3]) ||
                    strDeviceName.startsWith("OEM200") ||
                    strDeviceName.startsWith("NF3") ||
                    strDeviceName.startsWith("RS3") ||
                    strDeviceName.startsWith("NF4")) {
                nDefaultBaudrate = 9600;
                Log.d(TAG, "baudRate 9600 "+strDeviceName);
                SioUSB.gLogger.putt("SioUsbDevice.getBaudRateByDeviceName baudRate 9600\n");
            }
            else if (strDeviceName.equals(ASSIGNED_USB_DEVICE_NAMES_EM[2]) ||
                    strDeviceName.equals(UsbDeviceName.NF2.toString()) ||
                    strDeviceName.startsWith("NF2") ) {
                nDefaultBaudrate = 19200;
                Log.d(TAG, "baudRate 19200 "+strDeviceName);
                SioUSB.gLogger.putt("SioUsbDevice.getBaudRateByDeviceName baudRate 19200\n");
            }
            else if ((strDeviceName.equals(UsbDeviceName.RU5109.toString())) ||
                    strDeviceName.equals(UsbDeviceName.RSA.toString()) ||
                    strDeviceName.equals(UsbDeviceName.EUA.toString()) ||
                    strDeviceName.equals(UsbDeviceName.EUB4.toString()) ||
                    strDeviceName.equals(UsbDeviceName.RU5000.toString()) ||
                    strDeviceName.equals(UsbDeviceName.RU5202.toString()) ||
                    strDeviceName.equals(UsbDeviceName.RU5102.toString())) {
                nDefaultBaudrate = 57600;
                Log.d(TAG, "baudRate 57600 "+strDeviceName);
                SioUSB.gLogger.putt("SioUsbDevice.getBaudRateByDeviceName baudRate 57600\n");
            }
            else {
                String message = String.format(Locale.US, "default baudRate: %d DeviceName: %s", nDefaultBaudrate, strDeviceName);
                Log.d(TAG, message);
                SioUSB.gLogger.putt("SioUsbDevice.getBaudRateByDeviceName: %s\n", message);
            }
        }
        else {
            nDefaultBaudrate = 115200;
            Log.d(TAG, "baudRate 115200 "+strDeviceName);
            SioUSB.gLogger.putt("SioUsbDevice.getBaudRateByDeviceName baudRate 115200\n");
        }
        return nDefaultBaudrate;
    }

    /**
     * get device name;.
     * @return device name.
     */
    public String getDeviceName() {
        return m_strDeviceName;
    }

    /**
     * usbDevice must be non-null, because its IDs are read first. Returns true as soon as a thread
     * has been started on either backend, and false only when both the D2xx path (if tried) and
     * the Android API fail.
     */
    public boolean openDevice(Handler handler, UsbDevice usbDevice, String attachedUSBDeviceName) {
        int nDefaultBaudrate = 115200;
        this.handler = handler;
        this.usbDevice = usbDevice;
		this.attachedUSBDeviceName = attachedUSBDeviceName;
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();

        Log.d(TAG, "openDevice()"+usbDevice.getDeviceName());
        SioUSB.gLogger.putt("SioUsbDevice.openDevice %s [%s]\n", usbDevice.getDeviceName(), attachedUSBDeviceName);

        // CP210x devices are always handled through the Android USB API at 9600
        if (isUsbDeviceCp210(vendorId, productId)) {
            Log.d(TAG, "CP210x device detected, FTDI library disabled, use Android USB API");
            SioUSB.gLogger.putt("CP210x device detected, FTDI library disabled, use Android USB API\n");
            // Whichever thread opens the device programs nDefaultBaudrate.
            nDefaultBaudrate = 9600;
            // Both fields stay cleared after this, so later openDevice calls on this object also
            // skip the D2xx path.
            m_bUseFtdiLib = false;
            ftdid2xx = null;
            SioUSB.gLogger.putt("FTDI manager deinitialized\n");
        } else {
            // Use general logic for other devices
            nDefaultBaudrate = getBaudRateByDeviceName(attachedUSBDeviceName);
        }

        m_strDeviceName = SioUSBUtils.getUSBDeviceName(usbDevice);
        m_strDeviceAddress = SioUSBUtils.getUSBDeviceAddress(usbDevice);

        if(ftdid2xx != null){
            Log.d(TAG, "FTDI device is detected. use FTDI lib");
            SioUSB.gLogger.putt("SioUsbDevice.FTDI device is detected. use FTDI lib\n");
            {
                boolean bSetVidPidRes = ftdid2xx.setVIDPID(
                        vendorId,
                        productId);
                SioUSB.gLogger.putt("*** SioUsbDevice. ftdid2xx.setVIDPID(0x%04X, 0x%04X). Result:%B ***\n",
                        vendorId,
                        productId,
                        bSetVidPidRes);
            }
            // The count comes from createDeviceInfoList and only controls whether the index
            // fallback below is tried.
            int devCount = ftdid2xx.createDeviceInfoList(context);
			FT_Device ftDev = ftdid2xx.openByUsbDevice(context,usbDevice);
            if(ftDev != null)
            {
                SioUSB.gLogger.putt("Open By UsbDevice: %B\n", ftDev.isOpen());
            }
            else
            {
                SioUSB.gLogger.putt("Open By UsbDevice: Fail(ftDevice == null)\n");
            }
			// Falls back to entry 0 of the list built by createDeviceInfoList, but only when that
			// list is non-empty and opening by UsbDevice gave null or a closed device.
			if( (devCount > 0) && ((null == ftDev) || (false == ftDev.isOpen())) )
			{
                SioUSB.gLogger.putt("SioUsbDevice.openDevice: %d\n", devCount);
                ftDev = ftdid2xx.openByIndex(context,0);
                if(ftDev != null)
                {
                    SioUSB.gLogger.putt("Open By Index: %B\n", ftDev.isOpen());
                }
                else
                {
                    SioUSB.gLogger.putt("Open By Index: Fail(ftDevice == null)\n");
                }
			}
			else
			{
                SioUSB.gLogger.putt("devCount = %d\n", devCount);
			}
            // Only a device that reports isOpen true is handed to the thread; otherwise the code
            // goes on to the Android API attempt below.
            if(ftDev != null && ftDev.isOpen() == true){
		        ftDev.A();
                Log.d(TAG, "FTDI device opened:"+ftDev.isOpen());
                SioUSB.gLogger.putt("SioUsbDevice.FTDI device opened: %B\n", ftDev.isOpen());

                m_thread = new UsbThread(ftDev, nDefaultBaudrate);
                m_thread.start();
                return true;
            }
            else{
                Log.d(TAG, "unable to open FTDI device");
                SioUSB.gLogger.putt("SioUsbDevice.unable to open FTDI device\n");
            }
        }
        Log.d(TAG, "Try to use Android API");
        SioUSB.gLogger.putt("SioUsbDevice.Try to use Android API\n");
        // false is returned only when Android also cannot open the device, or it has no interface
        // that findInterface accepts.
        UsbDeviceConnection mConnection = (findInterface(usbDevice) != null) ? m_usbManager.openDevice(usbDevice) : null;
        if(mConnection != null){
            Log.d(TAG, "create SioUsbDevice()");
            m_thread = new UsbThread(mConnection,usbDevice, nDefaultBaudrate);
            m_thread.start();
            return true;
        }
        return false;
    }

    /**
     * write buffer to sio driver.
     * @param rawBuffer : raw data.
     */
    public void write(byte[] rawBuffer) {
        Log.d(TAG, "SioUsbDevice.write");
        SioUSB.gLogger.putt("SioUsbDevice.write: ");
        SioUSB.gLogger.putHex(rawBuffer);
        if(m_thread != null){
            m_thread.write(rawBuffer);
        }
    }
}
