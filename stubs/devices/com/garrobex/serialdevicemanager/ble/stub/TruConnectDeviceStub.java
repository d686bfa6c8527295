// Stand-in for the scanner device: a TruConnect BLE barcode scanner, played on Robolectric's
// Bluetooth shadows. It advertises, serves its GATT profile and computes every answer from what
// it is written.
package com.garrobex.serialdevicemanager.ble.stub;

import static android.os.Looper.getMainLooper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TruConnect BLE scanner on Robolectric's shadows: advertisement, GATT profile, mode byte,
 * command replies, GPIO levels, TX notifications, battery level and GAP name.
 */
public class TruConnectDeviceStub {
    public static final UUID SERVICE = UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a");
    public static final UUID RX = UUID.fromString("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
    public static final UUID TX = UUID.fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26");
    public static final UUID MODE = UUID.fromString("20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID GAP_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final int STREAM_MODE = 1;

    private final String name;
    private final BluetoothDevice device;
    private final Handler main = new Handler(getMainLooper());
    private boolean hasGapName = true;
    private boolean answering = true;
    /**
     * Starts at 87 and changes only through setBattery, whereas a real scanner reports its actual
     * charge; the characteristic follows setBattery only after a connection, because onConnect
     * builds it from this field.
     */
    private int battery = 87;
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;     // the host's GATT callback
    private BluetoothGattCharacteristic tx, mode, batteryLevel;
    // device state
    private int modeValue = STREAM_MODE;
    private boolean echo = true, header;
    private int hidMode, ufNotes;
    private final Map<Integer, List<long[]>> gpio = new HashMap<>();   // pin -> {uptime ms, level} of each setting
    private final StringBuilder command = new StringBuilder();
    private final ByteArrayOutputStream streamData = new ByteArrayOutputStream();
    private int rxWrites;
    private final Set<UUID> subscribed = new HashSet<>();   // notifications the host enabled (CCCD)

    /** Advertises on the adapter's LE scanner (the adapter must be on). */
    public TruConnectDeviceStub(BluetoothAdapter adapter, String address, String name) {
        this.name = name;
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice sd = Shadow.extract(device);
        sd.setName(name);
        sd.setType(BluetoothDevice.DEVICE_TYPE_LE);
        sd.setGattConnectionInterceptor(this::onConnect);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // The signal strength is fixed at -60 and the advertisement never changes, unlike a real
        // radio, whose reported strength varies with distance and surroundings.
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, 0));
    }

    /** Flags, the TruConnect service UUID (128-bit, little endian) and the complete local name. */
    private byte[] advertisement() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 2 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        b.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        b.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        return b.array();
    }

    private void onConnect(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt sg = Shadow.extract(g);
        BluetoothGattService tru = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tru.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = notifying(TX, 0);
        mode = notifying(MODE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        modeValue = STREAM_MODE;
        mode.setValue(new byte[]{(byte) modeValue});
        tru.addCharacteristic(tx);
        tru.addCharacteristic(mode);
        sg.addDiscoverableService(tru);
        sg.allowCharacteristicNotification(tx);
        sg.allowCharacteristicNotification(mode);
        batteryLevel = readable(BATTERY_SERVICE, BATTERY_LEVEL, new byte[]{(byte) battery}, sg);
        if (hasGapName) readable(GAP_SERVICE, DEVICE_NAME, name.getBytes(StandardCharsets.UTF_8), sg);
        subscribed.clear();
        host = sg.getGattCallback();
        sg.setGattCallback(new Relay());
        command.setLength(0);
        main.post(() -> sg.notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int props) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                props | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return ch;
    }

    private static BluetoothGattCharacteristic readable(UUID service, UUID uuid, byte[] value, ShadowBluetoothGatt sg) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        ch.setValue(value);
        s.addCharacteristic(ch);
        sg.addDiscoverableService(s);
        return ch;
    }

    /** Passes the shadow's callbacks on to the host and reacts to each write. */
    private class Relay extends BluetoothGattCallback {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { host.onConnectionStateChange(g, status, state); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { host.onServicesDiscovered(g, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] v, int status) { host.onCharacteristicRead(g, ch, v, status); }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            host.onDescriptorWrite(g, d, status);
            if (d.getValue()[0] != 0) subscribed.add(d.getCharacteristic().getUuid());
            else subscribed.remove(d.getCharacteristic().getUuid());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            host.onCharacteristicWrite(g, ch, status);
            byte[] v = ch.getValue().clone();
            main.post(() -> written(ch.getUuid(), v));
        }
    }

    private void written(UUID uuid, byte[] v) {
        if (MODE.equals(uuid)) {
            modeValue = v[0];
            mode.setValue(new byte[]{v[0]});
            command.setLength(0);
            notify(mode, new byte[]{v[0]});
        } else if (RX.equals(uuid)) {
            rxWrites++;
            if (modeValue == STREAM_MODE) {
                // In stream mode, written bytes are only kept for getStreamData, where a real
                // module would pass them on to its serial side.
                streamData.write(v, 0, v.length);
                return;
            }
            command.append(new String(v, StandardCharsets.US_ASCII));
            int cr;
            while (answering && (cr = command.indexOf("\r")) >= 0) {
                String cmd = command.substring(0, cr);
                command.delete(0, cr + 1);
                notifyTx(reply(cmd).getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    /** The reply to one command: [echo\r\n] [R<code><5-digit length>\r\n] data. */
    private String reply(String cmd) {
        String data = execute(cmd.trim());
        int code = 0;
        if (data == null) {
            code = 3;   // unknown command
            data = "";
        }
        return (echo ? cmd + "\r\n" : "") + (header ? String.format("R%d%05d\r\n", code, data.length()) : "") + data;
    }

    /** Runs a command on the device's state; its reply data, or null when unknown. */
    private String execute(String cmd) {
        Matcher m = Pattern.compile("set sy c ([eh]) ([01])").matcher(cmd);
        if (m.matches()) {
            if (m.group(1).equals("e")) echo = m.group(2).equals("1");
            else header = m.group(2).equals("1");
            return "";
        }
        m = Pattern.compile("set hi m (\\d+) ([01])").matcher(cmd);
        if (m.matches()) {
            hidMode = Integer.parseInt(m.group(1));
            ufNotes = Integer.parseInt(m.group(2));
            return "";
        }
        m = Pattern.compile("gse (\\d+) ([01])").matcher(cmd);
        if (m.matches()) {
            // The level is only recorded with its uptime and no pin is driven, unlike a real
            // module, where this command sets the GPIO.
            gpio.computeIfAbsent(Integer.parseInt(m.group(1)), pin -> new ArrayList<>())
                    .add(new long[]{SystemClock.uptimeMillis(), Integer.parseInt(m.group(2))});
            return "";
        }
        if (cmd.equals("get hi m")) return hidMode + "\r\n";
        if (cmd.equals("get al")) {
            return "set sy c e " + (echo ? 1 : 0) + "\r\nset sy c h " + (header ? 1 : 0) + "\r\nset hi m " + hidMode
                    + " " + ufNotes + "\r\nset sy d n " + name + "\r\n";
        }
        // Only these five command forms are known here, and anything else gets result code 3 with
        // empty data; a real module understands many more commands.
        return null;
    }

    private void notify(BluetoothGattCharacteristic ch, byte[] value) {
        if (subscribed.contains(ch.getUuid())) host.onCharacteristicChanged(gatt, ch, value);
    }

    /** TX notifications in pieces of at most 20 bytes. */
    private void notifyTx(byte[] data) {
        for (int i = 0; i < data.length; i += 20) notify(tx, Arrays.copyOfRange(data, i, Math.min(data.length, i + 20)));
    }

    //---- for tests

    /** Scanned data sent unasked on TX (stream mode). */
    public void pushData(byte[] data) { notifyTx(data); }

    /** The link ends with this GATT status: 133 GATT error, 8 link lost. */
    public void dropLink(int status) {
        ShadowBluetoothDevice sd = Shadow.extract(device);
        sd.simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Before connecting: serve no GAP Device Name. */
    public void withoutGapName() { hasGapName = false; }

    /** false: commands in command mode get no reply. */
    public void setAnswering(boolean on) { answering = on; }

    public void setBattery(int level) {
        battery = level;
        if (batteryLevel != null) batteryLevel.setValue(new byte[]{(byte) level});
    }

    public int getMode() { return modeValue; }
    public int getHidMode() { return hidMode; }
    /** The levels a GPIO pin was set to ("gse N V"), each as {uptime ms, level}. */
    public List<long[]> getGpioLevels(int pin) { return gpio.getOrDefault(pin, List.of()); }
    public int getUfNotes() { return ufNotes; }
    /** Bytes written to RX in stream mode. */
    public byte[] getStreamData() { return streamData.toByteArray(); }
    public int getRxWrites() { return rxWrites; }
}
