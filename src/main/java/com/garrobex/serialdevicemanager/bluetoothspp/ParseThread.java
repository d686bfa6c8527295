package com.garrobex.serialdevicemanager.bluetoothspp;

import android.content.Context;

import com.garrobex.scanners.ByteArrayBuffer;
import com.garrobex.scanners.ScannerCallbacks;
import com.garrobex.scanners.ScannerCommands;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.TruConnectScanner;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The scanner session of one connected device: received bytes are parsed on this thread by the
 * device's ScannerHandler, and what the scanner posts goes to the host, the device or the toasts.
 */
public class ParseThread extends Thread implements ScannerCallbacks {
    /** The host's receiver of the data the scanner parsed. */
    public interface IPacketListener {
        void sendDataToClients(ByteArrayBuffer packet, String address);
    }

    private final String address;
    private final DeviceHandler deviceHandler;
    private final ScannerCommands scanner;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    ParseThread(Context context, SioDevice device, DeviceHandler handler) {
        super("ParseThread " + device.getDeviceAddr());
        address = device.getDeviceAddr();
        deviceHandler = handler;
        scanner = new ScannerHandler(address, device.getDeviceName(), device.getBleName(), this,
                device.getDeviceType(), SdmHandler.gLogger, context, device.getBleServiceType());
        queue.add(scanner::startConfig);
    }

    /** Queues received bytes; mode-characteristic bytes go with the characteristic's UUID. */
    void onData(String uuid, byte[] data, int len) {
        queue.add(() -> {
            ByteArrayBuffer buffer = new ByteArrayBuffer(0);
            if (TruConnectScanner.CHARACTERISTIC_TRUCONNECT_MODE_UUID.equals(uuid)) {
                byte[] u = uuid.getBytes();
                buffer.append(u, 0, u.length);
                buffer.append(data, 0, len);
                scanner.attach_with_characteristic(buffer);
            } else {
                buffer.append(data, 0, len);
                scanner.attach(buffer);
            }
            scanner.parse();
        });
    }

    /** Ends the session: the scanner is released and the thread stops. */
    void release() {
        queue.add(() -> {
            scanner.releaseResource();
            running = false;
        });
    }

    @Override
    public void run() {
        try {
            while (running) {
                queue.take().run();
            }
        } catch (InterruptedException e) {
            SdmHandler.gLogger.putt("ParseThread[%s] interrupted\n", address);
        }
    }

    @Override
    public void SendMessage(String id, int cmd, int m1, int m2, Object data) {
        switch (cmd) {
            case 12: // toast
                CallbacksSender.getInstance().onScannerToast(id, (String) data);
                break;
            case 103: // bytes to write to the device
                deviceHandler.post(() -> deviceHandler.writeData(id, (byte[]) data));
                break;
            case 115: // data for the host
                byte[] bytes = (byte[]) data;
                ByteArrayBuffer packet = new ByteArrayBuffer(bytes.length);
                packet.append(bytes, 0, bytes.length);
                deviceHandler.sendDataToClients(packet, id);
                break;
            case 180: // set TruConnect mode
                deviceHandler.post(() -> deviceHandler.writeMode(id, m1));
                if (m1 == 0) CallbacksSender.getInstance().onDataStreamMonitorState(id, 4);
                break;
            case 181: // read TruConnect mode
                deviceHandler.post(() -> deviceHandler.readMode(id));
                break;
            default:
                SdmHandler.gLogger.putt("ParseThread.SendMessage[%s]: cmd %d\n", id, cmd);
                break;
        }
    }

    @Override
    public void MgapPushVariable(String var, String tag, String val) {
        SdmHandler.gLogger.putt("ParseThread.MgapPushVariable: %s %s %s\n", var, tag, val);
    }
}
