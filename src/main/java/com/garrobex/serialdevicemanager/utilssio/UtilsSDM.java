/*
 * Collects static helpers for the serial device manager: package checks, hex and MAC/IP
 * formatting, Bluetooth and location status, JSON-backed preference lists, notification channels,
 * sound playback and a device id derived from MediaDrm. Most methods stand alone and take a
 * Context on each call. The shared state is a handful of static fields: the single MediaPlayer
 * reused by doPlaysound, the once-only root check flags and the location-dialog flag.
 * detectDeviceID triggers the one root check, so getIsRooted and getRoot report false until it has
 * run. saveas and pathAlarmsFileToUri build the same alarms path under FileManager's main
 * directory, so a sound saved by one is found by the other.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.scottyab.rootbeer.RootBeer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class UtilsSDM {

    /**
     * Last directory handed to createFolder; overwritten on each non-null call.
     */
    static File subdirectory;
    /**
     * Result of the most recent mkdirs in createFolder. It is not updated when the folder already
     * exists, so such calls return the value from an earlier attempt, or false if there was none.
     */
    static boolean bMkDir;
    static Ringtone ringtone;
    /**
     * Single player shared by every doPlaysound call; created lazily on the worker thread and
     * reset after each clip so it can take a new data source.
     */
    static MediaPlayer mediaPlayer;
    /**
     * Set after checkisLocationEnabled shows its dialog once, so later calls fall back to a toast;
     * nothing in this class clears it.
     */
    public static boolean bShowLocationDialog;
    /**
     * Lowercase hex digits indexed by a 4-bit nibble value, used by bytesToHex.
     */
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    private static final Pattern PATTERN_IP = Pattern.compile(
            "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    /**
     * Six hex pairs separated by colon or hyphen in either case; the separators may be mixed, e.g.
     * AA:bb-CC:dd:EE-ff matches.
     */
    private static final Pattern PATTERN_MAC = Pattern.compile(
            "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");

    /**
     * Cached root result and the flag that makes rootChecker probe only once per process; both
     * start false.
     */
    private static boolean bRoot, bRootChecked;

    /**
     * True when the package manager knows the package at all, whether or not it is enabled or has
     * a launcher entry.
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks only apps with a MAIN/LAUNCHER activity and matches by substring, so asking for
     * com.example also hits com.example.tool. Packages without a launcher entry report false.
     */
    public static boolean isAppInstalledNew(Context context, String packagename) {
        final String LAUNCHER_CATEGORY = "android.intent.category.LAUNCHER";
        final String MAIN_ACTION = "android.intent.action.MAIN";

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(MAIN_ACTION);
        intent.addCategory(LAUNCHER_CATEGORY);
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        for (int i = 0; i < resolveInfoList.size(); i++) {
            if (resolveInfoList.get(i).activityInfo.packageName.contains(packagename)) {
                log("isAppInstalledNew[%s] : TRUE\n", packagename);
                return (true);
            }
        }
        log("isAppInstalledNew[%s] : FALSE\n", packagename);
        return (false);
    }

    /**
     * Unlike isAppInstalled, a package that is installed but disabled reports false here.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packagename, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; masking with 0xFF keeps
     * negative bytes from sign-extending. Example: {0x0A, (byte) 0xFF} gives 0aff, and an empty
     * array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static Uri SoundFileNameToUri(Context context, String tone) {
        Uri uri = null;
        if (tone == null || tone.contains("content://") || tone.contains("sdcard")) {
            return uri;
        }
        RingtoneManager ringtoneMgr = new RingtoneManager(context);
        ringtoneMgr.setType(RingtoneManager.TYPE_NOTIFICATION);
        String fname = tone;
        Cursor alarmsCursor = ringtoneMgr.getCursor();
        alarmsCursor.moveToFirst();
        int idxTitle = alarmsCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int idxId = alarmsCursor.getColumnIndex(MediaStore.Audio.Media._ID);
        do {
            if (alarmsCursor.getString(idxTitle).contains(tone)) {
                String data = alarmsCursor.getString(idxId);
                fname = "content://media/internal/audio/media/" + data;
                log("sound found:%s\n", fname);
                break;
            }
        } while (alarmsCursor.moveToNext());
        alarmsCursor.close();
        return Uri.parse(fname);
    }

    /**
     * Plays a sound URI on a background thread with the shared mediaPlayer. A request that arrives
     * while a clip is playing is dropped unless bHighPriority is set, in which case the running
     * clip is stopped. An empty name returns at once.
     */
    public static void doPlaysound(final Context context, String toneFname, boolean bHighPriority) {
        if (toneFname.length() == 0) return;

        Uri tone = Uri.parse(toneFname);

        if (tone != null) {
            log("try to play [HighPriority=%B]: %s\n", bHighPriority, toneFname);
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    if (!bHighPriority) {
                        log("try to play skipped\n");
                        return;
                    }
                }
            }
        } else {
            log("Can't play audio uri is null \n");
            return;
        }

        final Uri uri = tone;

        // prepare() is synchronous and can block on I/O, so player setup runs off the caller's
        // thread.
        Thread thread = new Thread() {

            @Override
            public void run() {

                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setVolume(1.f, 1.f);
                    mediaPlayer.setLooping(false);
                } else if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                try {
                    mediaPlayer.setDataSource(context, uri);
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    SdmHandler.gLogger.putt("setDataSource: Exception: %s\n", e.getMessage());
                    // Resetting after a failed source leaves the player idle, so the next call can
                    // set a new one.
                    mediaPlayer.reset();
                    return;
                }
                mediaPlayer.setOnPreparedListener(player -> mediaPlayer.start());

                // Resetting on completion leaves the player idle, ready for the next doPlaysound
                // call.
                mediaPlayer.setOnCompletionListener(player -> {
                    mediaPlayer.reset();
                });
            }
        };
        thread.start();
    }

    /**
     * Returns true only when both the GPS and network providers are on; a provider lookup that
     * throws counts as off. The user is prompted only when both are off, bShowDialog is set and
     * the device runs API 29 or 30: with a dialog the first time and a toast afterwards.
     */
    public static boolean checkisLocationEnabled(final Context context, boolean bShowDialog) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        boolean isGPSEnabled = false;
        try {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        boolean bNetworkEnabled = false;
        try {
            bNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }
        final boolean isEnabled = isGPSEnabled && bNetworkEnabled;

        if (!isGPSEnabled && !bNetworkEnabled && (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.R) && bShowDialog) {
            try {
                if (!bShowLocationDialog) {
                    // The dialog needs a context that can show windows, such as an Activity; a
                    // failure here is caught below and only logged.
                    new AlertDialog.Builder(context)
                            .setMessage("Location service must be enabled to discover Bluetooth devices.")
                            .setPositiveButton("Open Settings", (dialog, which) -> context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                            .setNegativeButton("Cancel", null)
                            .show();
                    bShowLocationDialog = true;
                } else {
                    // Posted to the main looper so the toast can be shown even when this method
                    // runs on a worker thread.
                    new Handler(Looper.getMainLooper()).post(() ->
                            ToastSdm.toastInfo(
                                    context,
                                    "Location service must be enabled to discover Bluetooth devices.\n" +
                                            "Go to Settings > Permission manager > Location.",
                                    Toast.LENGTH_LONG
                            ));
                }
            } catch (Exception e) {
                log("UtilsSDM.checkisLocationEnabled.Exception: %s\n", e.getMessage());
            }
        }
        log("UtilsSDM.checkisLocationEnabled[bShowDialog: %B]: %B\n", bShowDialog, isEnabled);
        return isEnabled;
    }

    /**
     * Vibrates for length milliseconds through the legacy single-duration Vibrator call.
     */
    public static void doVibrate(Context context, long length) {
        Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mVibrator.vibrate(length);
    }

    /**
     * Creates folder and any missing parents. A null folder returns the stored bMkDir without
     * touching the file system.
     */
    public static boolean createFolder(String folder) {
        String thisMethod = "mkdir:";
        if (folder == null) return bMkDir;

        Log.d("SerialDeviceManager", thisMethod + folder);
        subdirectory = new File(folder);
        if (!subdirectory.exists()) {
            bMkDir = subdirectory.mkdirs();
            Log.d("SerialDeviceManager", "mkdir result:" + bMkDir);
        } else {
            Log.d("SerialDeviceManager", "dir is already exists");
        }
        return bMkDir;
    }

    /**
     * Reads the label through its string resource id, so the name resolves in the current locale.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    /**
     * Prefers the adapter from BluetoothManager and falls back to the default adapter when the
     * context is null or the service gives none. A null result means the device reports no
     * Bluetooth adapter.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothAdapter bluetoothAdapter = null;
        if (context != null) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    /**
     * Maps the adapter to three states: -1 for no adapter, 0 for disabled and 1 for enabled.
     */
    public static int getBluetoothState(Context context) {
        int result = -1;
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            return result;
        }
        result = bluetoothAdapter.isEnabled() ? 1 : 0;
        return result;
    }

    /**
     * Reads a list that setIntegerArrayPref saved as a JSON array string in the default shared
     * preferences. A missing key gives an empty list, and an entry that is not numeric becomes 0
     * through optInt. JSON that cannot be parsed is printed and gives an empty list.
     */
    public static ArrayList<Integer> getIntegerArrayPref(Context context, String key) {

        String json = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, null);

        ArrayList<Integer> values = new ArrayList<>();

        if (json != null) {
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    values.add(a.optInt(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Serialises values as a JSON array, e.g. [3, 7] is stored as the text [3,7]. An empty list
     * stores null, which removes the key, so getIntegerArrayPref reads it back as an empty list.
     * commit writes synchronously, so the value is saved when this returns.
     */
    public static void setIntegerArrayPref(Context context, String key, ArrayList<Integer> values) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        JSONArray a = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            a.put(values.get(i));
        }
        if (!values.isEmpty()) {
            editor.putString(key, a.toString());
        } else {
            editor.putString(key, null);
        }
        editor.commit();
    }

    /**
     * String counterpart of getIntegerArrayPref: a missing key or JSON that cannot be parsed gives
     * an empty list.
     */
    public static ArrayList<String> getStringArrayPref(Context context, String key) {

        String json = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, null);

        ArrayList<String> values = new ArrayList<>();

        if (json != null) {
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    values.add(a.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * String counterpart of setIntegerArrayPref, with the same empty-list removal and synchronous
     * commit.
     */
    public static void setStringArrayPref(Context context, String key, ArrayList<String> values) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        JSONArray a = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            a.put(values.get(i));
        }
        if (!values.isEmpty()) {
            editor.putString(key, a.toString());
        } else {
            editor.putString(key, null);
        }
        editor.commit();
    }

    /**
     * Derives a 16-character hex id from the MediaDrm device-unique-id property; the UUID built
     * from two fixed longs selects the DRM scheme handed to MediaDrm. Returns null below API 18,
     * when the property is missing or shorter than 8 bytes, or when any step throws.
     */
    public static String getUniqueID() {
        String id = null;
        UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
                byte[] AidWidewine;
                AidWidewine = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);

                if (AidWidewine != null && AidWidewine.length >= 8) {
                    // fold the id into 8 bytes: byte i is the sum of every 8th byte counted from the end
                    int grop_n = AidWidewine.length / 8;
                    byte[] AidWidewine8 = new byte[8];

                    // Example with a 20-byte id: grop_n is 2, so slot 0 is byte 19 plus byte 11
                    // and slot 7 is byte 12 plus byte 4, and bytes 0 to 3 never contribute. The
                    // sums are byte additions that wrap modulo 256.
                    for (int i = 0; i < 8; i++) {
                        int n = AidWidewine.length - 1 - i;
                        AidWidewine8[i] = AidWidewine[n];

                        for (int j = 1; j < grop_n; j++) {
                            n = AidWidewine.length - 1 - i - (j * 8);
                            AidWidewine8[i] += AidWidewine[n];
                        }
                    }


                    // The full id is hex-encoded only for the log line below; the returned value
                    // comes from the folded bytes.
                    id = bytesToHex(AidWidewine);

                    String xData;


                    xData = bytesToHex(AidWidewine8);

                    log("MediaDrm: %s\n", id);
                    log("MediaDrmPrepared: %s\n", xData);

                    // Eight folded bytes give exactly 16 hex characters, so this keeps the whole
                    // string.
                    id = xData.substring(0, 16);
                }
            }
        } catch (Exception e) {
            id = null;
        }

        return id;
    }

    /**
     * Writes the version banner into the shared ConstantsSdm.VER_INFO as well as returning it.
     */
    public static String initVersionInfo() {
        ConstantsSdm.VER_INFO = String.format("SerialDeviceManager ver: %s",
                "1.9.61");
        return ConstantsSdm.VER_INFO;
    }

    /**
     * On API 26 and above, registers the SDM_Group group that createSdmNotificationChannel assigns
     * its channels to, and deletes any channel with the id SDM_Channel. Earlier API levels do
     * nothing.
     */
    public static void createNotificationGroup(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelGroup group = new NotificationChannelGroup("SDM_Group", "SDM Group");
            notificationManager.createNotificationChannelGroup(group);
            notificationManager.deleteNotificationChannel("SDM_Channel");
        }
    }

    /**
     * Creates one of three known channels; any other channelId, a null context or an API level
     * below 26 returns null. Android fixes a channel's sound, vibration and light settings once it
     * exists, so a later call with a different uriSound does not change an existing channel.
     */
    public static NotificationChannel createSdmNotificationChannel(Context context, String channelId, Uri uriSound, final boolean bVibrate) {
        NotificationChannel channel = null;
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return channel;
        }
        switch (channelId) {
            case "SDM_Channel_out_of_range":
                channel = new NotificationChannel("SDM_Channel_out_of_range", "Device out of range", NotificationManager.IMPORTANCE_HIGH);
                break;
            case "SDM_Channel_low_battery":
                channel = new NotificationChannel("SDM_Channel_low_battery", "Low battery", NotificationManager.IMPORTANCE_HIGH);
                break;
            case "SDM_Channel_messages":
                channel = new NotificationChannel("SDM_Channel_messages", "Messages", NotificationManager.IMPORTANCE_HIGH);
                break;
        }
        if (channel == null) return null;

        channel.setGroup("SDM_Group");

        if (bVibrate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel.enableVibration(true);
            // Alternating off and on durations in milliseconds: 0 off, 300 on, 0 off, 600 on.
            long[] timings = {0, 300, 0, 600};
            channel.setVibrationPattern(timings);
        }
        channel.setSound(uriSound, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build());
        log("UtilsSDM.createSdmNotificationChannel: %s\n", uriSound);

        // Configure the notification channel.
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        return channel;
    }

    /**
     * Runs the RootBeer check once; later calls return at once because bRootChecked stays true.
     * The warning toast is posted to the main looper so the check works from any thread.
     */
    static private void rootChecker(Context context) {
        if (!bRootChecked) {
            RootBeer rootBeer = new RootBeer(context);
            bRoot = rootBeer.isRooted();
            log("\n****** ROOT: %B ******\n\n", bRoot);
            if (bRoot && context != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> ToastSdm.toastInfo(
                        context,
                        "Seems the device ROOTED!",
                        Toast.LENGTH_LONG));
            }
            bRootChecked = true;
        }
    }

    /**
     * Sets the process-wide default handler for uncaught exceptions to null, which affects every
     * thread.
     */
    public static void resetDefaultExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Returns the cached root result, which stays false until detectDeviceID has run rootChecker.
     */
    public static boolean getIsRooted() {
        return bRoot;
    }

    /**
     * Same value as getIsRooted, with a log line.
     */
    public static boolean getRoot() {
        log("root: %B\n", bRoot);
        return bRoot;
    }

    /**
     * Runs the one-time root check, then returns the MediaDrm-based id when it is exactly 16
     * characters long and an empty string otherwise, so callers never see null.
     */
    public static String detectDeviceID(Context context) {
        log("detectDeviceID.start\n");
        String id = null;
        rootChecker(context);
        id = getUniqueID();
        id = id == null ? "" : id;
        log("detectDeviceID: %s\n", id);
        if (id.length() == 16) {
            log("device id: %s\n", id);
            return id;
        }
        return "";
    }

    /**
     * Returns 2 for low-energy or dual-mode devices and 1 for every other type, including classic
     * and unknown.
     */
    public static int isBLEDevice(BluetoothDevice bluetoothDevice) {
        int result = 1;
        if (bluetoothDevice.getType()==BluetoothDevice.DEVICE_TYPE_LE ||
                bluetoothDevice.getType()==BluetoothDevice.DEVICE_TYPE_DUAL) result = 2;
        return result;
    }

    /**
     * Reports false for four device models listed by name and true for all others; no Bluetooth
     * hardware is queried.
     */
    public static boolean isBluetoothPresent() {
        boolean bResult = true;
        if (Build.MODEL.contentEquals("A28")) bResult = false;
        if (Build.MODEL.contentEquals("T100")) bResult = false;
        if (Build.MODEL.contentEquals("ME172V")) bResult = false;
        if (Build.MODEL.contentEquals("H-27")) bResult = false;
        return bResult;
    }

    /**
     * Finds the foreground activity by reflection on the framework's private ActivityThread: it
     * reads the activity map and returns the first record whose paused field is false. Returns
     * null when the map cannot be read or no record is unpaused. If several records are unpaused,
     * the map's iteration order decides which one is returned.
     */
    public static Activity getCurrentActiveActivity() {
        Class activityThreadClass = null;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Method currentActivityThreadMethod = null;
        Object currentActivityThread = null;
        try {
            currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            currentActivityThread = currentActivityThreadMethod.invoke(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // private field of ActivityThread holding the activity records
        Field mActivitiesField = null;
        try {
            mActivitiesField = activityThreadClass.getDeclaredField("mActivities");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return null;
        }
        // The field is private, so access checks must be lifted before it can be read.
        mActivitiesField.setAccessible(true);

        Map activities = null;
        try {
            activities = (Map) mActivitiesField.get(currentActivityThread);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (activities == null)
            return null;

        for (Object activityRecord : activities.values()) {
            Class activityRecordClass = activityRecord.getClass();
            Field pausedField = null;
            try {
                pausedField = activityRecordClass.getDeclaredField("paused");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                // A record without a paused field is skipped and the search goes on.
                continue;
            }
            pausedField.setAccessible(true);
            try {
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * Normalises a Bluetooth MAC: uppercase O is replaced by zero, a 12-character string gets
     * colons, and the result must match PATTERN_MAC. Example: AABBCCDDEEFO becomes
     * AA:BB:CC:DD:EE:F0. Null, empty or invalid input returns an empty string. Lowercase o is not
     * replaced, and the case of hex letters is kept as given.
     */
    public static String prepareValidateBluetoothMac(String inputMac) {
        // Check if the input is null or empty
        if (inputMac == null || inputMac.isEmpty()) {
            log("prepareValidateBluetoothMac: Input address is null or empty.");
            return "";
        }

        log("prepareValidateBluetoothMac[in]: %s", inputMac);

        // Replace potential errors (like 'O' instead of '0')
        inputMac = inputMac.replace("O", "0");

        // Check and transform the input if necessary
        String processedMac = formatMacAddress(inputMac);
        if (!validateMAC(processedMac)) {
            log("prepareValidateBluetoothMac: Address %s is not a valid Bluetooth address", processedMac);
            return "";
        }
        log("prepareValidateBluetoothMac[out]: %s", processedMac);


        return processedMac;
    }

    /**
     * For 12-character input, inserts a colon after each pair except the last. 17-character input
     * passes unchanged, and any other length returns an empty string, which validateMAC then
     * rejects.
     */
    private static String formatMacAddress(String inputMac) {
        if (inputMac.length() == 12) {
            // Format into "AA:BB:CC:DD:EE:FF"
            return inputMac.replaceAll("(.{2})(?!$)", "$1:");
        } else if (inputMac.length() == 17) {
            // Already formatted correctly
            return inputMac;
        } else {
            log("prepareValidateBluetoothMac: Input is not a valid MAC address. Please use format 'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'.");
            return "";
        }
    }

    /**
     * Forwards to the shared SdmHandler logger; messages are dropped while that logger is null.
     */
    private static void log(String format, Object... obj) {
        Logger gLogger = SdmHandler.gLogger;
        if (gLogger != null) gLogger.putt(format, obj);
    }

    /**
     * Requires the whole string to match PATTERN_IP, so surrounding spaces or text make it fail.
     */
    public static boolean validateIP(String ipAddress) {

        return PATTERN_IP.matcher(ipAddress).matches();

    }

    /**
     * Requires the whole string to match, so a MAC embedded in other text fails.
     */
    public static boolean validateMAC(String macAddress) {

        return PATTERN_MAC.matcher(macAddress).matches();

    }

    /**
     * Keeps only hex digits and splits them into two-character strings; other characters are
     * dropped and an odd final digit is discarded. Example: 0a:1B:c gives [0a, 1B].
     */
    private static String[] parseKeyString(String key) {
        StringBuilder sb = new StringBuilder();
        int keyLength = key.length();
        for (int i = 0; i < keyLength; i++) {
            char c = key.charAt(i);
            if (Character.isDigit(c) ||
                    ('A' <= c && c <= 'F') || ('a' <= c && c <= 'f')) {
                sb.append(c);
            }
        }
        keyLength = sb.length() / 2;
        String[] keys = new String[keyLength];
        for (int i = 0; i < keyLength; i++) {
            keys[i] = String.format("%c%c", sb.charAt(i * 2), sb.charAt(i * 2 + 1));
        }
        return keys;
    }

    /**
     * Copies a raw resource to the main directory's media/alarms folder as uri2name plus .mp3 and
     * returns its file URI. The copy, the media-scan broadcast and the MediaStore insert happen
     * only when the file does not yet exist; otherwise the existing file's URI is returned and the
     * file is left as it is. A read or write failure returns null, while a failed MediaStore
     * insert is only logged.
     */
    public static Uri saveas(Context cntx, int resource, String uri2name) {
        //res/raw/xxx.* => URI
        Resources resources = cntx.getResources();
        byte[] audio;
        try (InputStream inputStream = resources.openRawResource(resource)) {
            audio = new byte[inputStream.available()];
            inputStream.read(audio);
        } catch (IOException e) {
            return null;
        }
        String fname = uri2name + ".mp3";
        String dname = FileManager.getMainDir(cntx) + "/media/alarms/";
        String full_fname = dname + fname;
        File file = new File(dname);

        if (!file.exists()) file.mkdirs();

        File file_ = new File(full_fname);
        if (!file_.exists()) {
            try (FileOutputStream fos = new FileOutputStream(full_fname)) {
                file_ = new File(full_fname);
                fos.write(audio);
                fos.flush();
            } catch (IOException e) {
                return null;
            }
            log("UtilsSDM.saveas: %s\n", full_fname);
            Uri uri = Uri.parse("file://" + dname + fname);

            // Asks the media scanner to index the new file so the system media database picks it
            // up.
            cntx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

            File alarmFile = new File(dname, fname);
            // Describes the file to MediaStore with title uri2name, a fixed artist, and the
            // ringtone, notification, alarm and music flags all set.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, alarmFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, uri2name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.ARTIST, "unknown");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
            // insert into Media - Db
            try {
                Uri uri_ = MediaStore.Audio.Media.getContentUriForPath(alarmFile.getAbsolutePath());
                cntx.getContentResolver().insert(Objects.requireNonNull(uri_), values);
            } catch (IllegalArgumentException e) {
                log("UtilsSDM.saveas.IllegalArgumentException: %s\n", e.getMessage());
            }
            return uri;
        } else {
            return Uri.parse("file://" + dname + fname);
        }
    }

    /**
     * Builds the same path that saveas writes to and returns its file URI only if the file exists,
     * null otherwise; nothing is copied here.
     */
    public static Uri pathAlarmsFileToUri(Context cntx, String uri2name) {
        String fname = uri2name + ".mp3";
        String dname = FileManager.getMainDir(cntx) + "/media/alarms/";
        File file_ = new File(dname + fname);

        if (file_.exists()) {
            return Uri.parse("file://" + dname + fname);
        } else {
            return null;
        }
    }

    /**
     * Returns false for a null context, a missing package manager or any exception; otherwise
     * returns whether the system declares the Bluetooth LE feature.
     */
    public static boolean isBLEsupported(Context context) {

        PackageManager packageManager;
        boolean result = false;
        try {
            if (context != null && ((packageManager = context.getPackageManager()) != null)) {
                result = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Below API 23 permissions are granted at install time, so the method returns true without
     * checking.
     */
    public static boolean isHasPermission(Context ctx, String permissionName) {
        boolean bResult = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(ctx, permissionName) !=
                    PackageManager.PERMISSION_GRANTED) {
                bResult = false;
            }
        }
        log("***** UtilsSDM.isHasPermission:[result:%B]:%s\n", bResult, permissionName);
        return bResult;
    }

    /**
     * Plays a raw resource looked up by name, using the instance field mMediaPlayer rather than
     * the static player that doPlaysound uses. Failures in lookup or preparation are shown as a
     * toast with the exception message.
     */
    private void playRawSound(Context cntx, String name) {
        try {
            final int resId = cntx.getResources()
                    .getIdentifier(name, "raw", cntx.getPackageName());
            Uri uri = Uri.parse("android.resource://" + cntx.getPackageName() + File.separator + resId);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setVolume(1.f, 1.f);
            mMediaPlayer.setLooping(false);
            // The toast and playback start run when the player reports that it is prepared.
            mMediaPlayer.setOnPreparedListener(mediaPlayer -> {
                Toast.makeText(cntx.getApplicationContext(), "start playing sound", Toast.LENGTH_SHORT).show();
                mMediaPlayer.start();
            });
            mMediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
                Toast.makeText(cntx.getApplicationContext(), String.format(Locale.US,
                        "Media error what=%d extra=%d", what, extra), Toast.LENGTH_LONG).show();
                return false;
            });
            mMediaPlayer.setDataSource(cntx.getApplicationContext(), uri);
            mMediaPlayer.prepare();
        } catch (Exception e) {
            Toast.makeText(cntx, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Player owned by an instance and used only by playRawSound; each call replaces it with a new
     * one.
     */
    MediaPlayer mMediaPlayer;
}
