/*
 * Keeps the stored devices in two places: an in-memory SearchableList of SioDevice objects, filled
 * from the SQLite table when init builds the instance, and one table row per device, keyed by
 * address. Each change method first changes the live object under the instance lock and then
 * writes its whole row back, so the list and the file stay in step. getInstance returns null until
 * init has run; SdmHandler's constructor calls it.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrobex.serialdevicemanager.utilssio.FileManager;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.io.File;

/**
 * The stored ("DB") devices: live SioDevice objects in memory, mirrored in the SQLite file
 * devices.sql in the SDM's main folder.
 */
public class DeviceListSingleton {
    static final String DB_FILE = "devices.sql";
    private static final String TABLE = "devices";
    private static DeviceListSingleton instance;

    private final SQLiteOpenHelper dbHelper;
    private final SearchableList<SioDevice> devices = new SearchableList<>();
    private SearchableList<SioDevice> pairedAndKnownList;

    private DeviceListSingleton(Context context) {
        File file = new File(FileManager.getMainDir(context), DB_FILE);
        // Passing the full path as the helper's name puts the database in the main folder. The
        // schema is version 1, and onCreate runs only when the file holds no database yet.
        dbHelper = new SQLiteOpenHelper(context, file.getPath(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The constructor reads the columns by position, from address at 0 to
                // last_connected at 11, so this column order must not change.
                db.execSQL("CREATE TABLE " + TABLE + " (address TEXT PRIMARY KEY, name TEXT, sn TEXT,"
                        + " type INTEGER, ble_type INTEGER, ble_name TEXT, active INTEGER, bt_type INTEGER,"
                        + " need_ble_name INTEGER, ble_service_type INTEGER, discover_time INTEGER,"
                        + " last_connected INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Loads every row on the calling thread; try-with-resources closes the cursor even if
        // reading throws.
        try (Cursor c = dbHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                // Column 1 (name) comes before column 0 (address) in the constructor's arguments;
                // ble_name and the later columns are set after construction.
                SioDevice d = new SioDevice(c.getString(1), c.getString(0), c.getString(2), c.getInt(3),
                        c.getInt(4), c.getInt(6) != 0, -1);
                d.bleName = (c.getString(5) != null) ? c.getString(5) : "";
                d.btDeviceType = c.getInt(7);
                d.needBleName = c.getInt(8);
                d.bleServiceType = c.getInt(9);
                d.discoverTime = c.getLong(10);
                d.lastConnected = c.getInt(11) != 0;
                devices.add(d);
            }
        }
    }

    /** Opens the stored list from its file; a second call reopens it (as after a restart). */
    public static synchronized DeviceListSingleton init(Context context) {
        if (instance != null) {
            // Closes the old database before the new helper opens the same file; SioDevice objects
            // taken from the old instance are no longer in the list.
            instance.dbHelper.close();
        }
        instance = new DeviceListSingleton(context);
        return instance;
    }

    public static DeviceListSingleton getInstance() {
        return instance;
    }

    public synchronized SioDevice getDevice(String address) {
        return devices.get(address);
    }

    public synchronized SioDevice getDevice(int index) {
        // An index outside 0..size-1 gives null rather than an exception.
        return (index >= 0 && index < devices.size()) ? devices.get(index) : null;
    }

    public synchronized int size() {
        return devices.size();
    }

    public synchronized boolean isDeviceActive(String address) {
        SioDevice d = devices.get(address);
        return d != null && d.active;
    }

    /** The device given becomes the stored one. */
    public synchronized void addDevice(SioDevice device) {
        // Removes any in-memory entry with the same address so the list never holds two.
        // CONFLICT_REPLACE likewise replaces an existing row instead of failing on the primary
        // key.
        devices.remove(device.getDeviceAddr());
        devices.add(device);
        dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values(device),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Copies the main values of the given copy into the stored device and its row. */
    public synchronized void updateDeviceMainValue(SioDevice device) {
        SioDevice d = devices.get(device.getDeviceAddr());
        // An unknown address is ignored; the given object itself is never stored.
        if (d == null) return;
        d.deviceName = device.deviceName;
        d.deviceType = device.deviceType;
        d.bleType = device.bleType;
        d.bleName = device.bleName;
        d.deviceSN = device.deviceSN;
        d.active = device.active;
        d.btDeviceType = device.btDeviceType;
        d.needBleName = device.needBleName;
        // bleServiceType, discoverTime and lastConnected are not copied and keep their stored
        // values.
        update(d);
    }

    public synchronized void deleteDevice(String address) {
        devices.remove(address);
        // Removes the row whose address matches; an unknown address changes nothing.
        dbHelper.getWritableDatabase().delete(TABLE, "address = ?", new String[]{address});
    }

    public synchronized void updateDiscoverTime(String address, long time) {
        SioDevice d = devices.get(address);
        if (d == null) return;
        d.discoverTime = time;
        update(d);
    }

    public synchronized void updateNeedToReadBleNameInDB(String address, int value) {
        SioDevice d = devices.get(address);
        if (d == null) return;
        d.needBleName = value;
        update(d);
    }

    public synchronized void setBleServiceType(String address, int type) {
        SioDevice d = devices.get(address);
        if (d == null) return;
        d.bleServiceType = type;
        update(d);
    }

    /**
     * Stores the name read over BLE; a name of 3 or more characters also becomes the device's
     * name. Returns the device's name.
     */
    public synchronized String updateBleName(String address, String bleName) {
        SioDevice d = devices.get(address);
        if (d == null) return null;
        d.bleName = (bleName != null) ? bleName : "";
        // For example, "AB" is kept only as bleName, while "ABC" also replaces deviceName. A null
        // name is stored as "" and leaves deviceName as it was.
        if (d.bleName.length() >= 3) {
            d.deviceName = d.bleName;
        }
        update(d);
        return d.deviceName;
    }

    /** The picker's list of paired and stored devices. */
    public synchronized void setPairedAndKnownList(SearchableList<SioDevice> list) {
        pairedAndKnownList = list;
    }

    synchronized void setLastConnected(String address, boolean last) {
        SioDevice d = devices.get(address);
        // Skips the write when the flag already has this value.
        if (d == null || d.lastConnected == last) return;
        d.lastConnected = last;
        update(d);
    }

    /** The stored devices that were connected last. */
    synchronized SearchableList<SioDevice> getListLastConnected() {
        // Builds a new list on each call, holding the same live objects as the stored list.
        SearchableList<SioDevice> list = new SearchableList<>();
        for (SioDevice d : devices) {
            if (d.lastConnected) list.add(d);
        }
        return list;
    }

    private void update(SioDevice d) {
        // Writes every column from the live object into the row with its address; callers pass
        // only devices taken from the list.
        dbHelper.getWritableDatabase().update(TABLE, values(d), "address = ?", new String[]{d.deviceAddr});
    }

    private static ContentValues values(SioDevice d) {
        ContentValues cv = new ContentValues();
        cv.put("address", d.deviceAddr);
        cv.put("name", d.deviceName);
        cv.put("sn", d.deviceSN);
        cv.put("type", d.deviceType);
        cv.put("ble_type", d.bleType);
        cv.put("ble_name", d.bleName);
        cv.put("active", d.active ? 1 : 0);
        cv.put("bt_type", d.btDeviceType);
        cv.put("need_ble_name", d.needBleName);
        cv.put("ble_service_type", d.bleServiceType);
        cv.put("discover_time", d.discoverTime);
        // Booleans go to the table as 1 or 0 and are read back with a non-zero check.
        cv.put("last_connected", d.lastConnected ? 1 : 0);
        return cv;
    }
}
