/*
 * Asks the user for the runtime permissions needed to scan for and connect to Bluetooth devices,
 * and reports success through a callback. The constructor picks the set by API level: fine
 * location below Android 12, or scan plus connect from Android 12 on. It copies their names into
 * mPERMISSIONS. checkListOfPermissions starts one combined request, and the hosting Activity must
 * pass each result to onRequestPermissionsResult. That method either calls
 * BluetoothPermissionsGranted or requests the next missing permission alone, with a rationale
 * Snackbar when the system asks for one, and finally offers a Snackbar that lists what is missing
 * and opens the app's settings screen.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class CheckPermissionsBluetooth {

    /**
     * Code of the combined request; it differs from the per-permission codes so
     * onRequestPermissionsResult can tell a combined result from a single one.
     */
    private static final int REQUEST_ALL_PERMISSION = 751751;
    /**
     * Static, so it is shared by every instance; each constructor overwrites it with 1 or 2, and
     * every loop bound in this class reads it.
     */
    static int CNT_PERMISS; //quantity permissions
    /**
     * Slot order matters: after a single request comes back, onRequestPermissionsResult only looks
     * at slots after the one whose code matched.
     */
    TPermission massPermiss[];
    String mPERMISSIONS[];
    private Context mContext;
    private Activity activity;
    private View extView;
    iCheckPermission mInterface;

    boolean bAndroid12;
    public CheckPermissionsBluetooth(Context mContext, View extView, iCheckPermission inter) {
        this.mContext = mContext;
        // The passed Context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity)mContext;
        this.extView = extView;
        this.mInterface=inter;
        bAndroid12= Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        CNT_PERMISS=bAndroid12 ? 2 : 1;
        massPermiss=new TPermission[CNT_PERMISS];
        // Must run after bAndroid12 is set and massPermiss is sized, because it fills slots by
        // that flag; the loop below reads every slot it filled.
        initializePermissions();
        mPERMISSIONS = new String[CNT_PERMISS]; //permission names
        int i=0;
        for(i=0;i<CNT_PERMISS;i++)
        {
            TPermission tp=massPermiss[i];
            mPERMISSIONS[i]=tp.mPermission;
        }
    }
    private void initializePermissions() {
        if(!bAndroid12) {
            massPermiss[0] = new TPermission(1, Manifest.permission.ACCESS_FINE_LOCATION, messageLocationPermission);
        }
        else {
            massPermiss[0] = new TPermission(1, Manifest.permission.BLUETOOTH_SCAN, messageBluetoothScanPermission);
            massPermiss[1] = new TPermission(2, Manifest.permission.BLUETOOTH_CONNECT, messageBluetoothConnectPermission);
        }

    }
    /**
     * Single-permission form that wraps the name in an array and defers to the varargs overload.
     */
    public static boolean hasPermissions(Context context, String permission) {
        return hasPermissions(context, new String[]{permission});
    }

    /**
     * Collects the permissions that are not granted yet
     *
     * @param context     current object
     * @param permissions permissions, that will be checked
     * @return array of not granted permissions, or null if all are granted
     */
    private String[] needPermissions(Context context, String... permissions) {
        ArrayList<String> arrayList = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
                    arrayList.add(permission);
                }
            }
        }
        // Returns null rather than an empty array, so callers test for null; it is also null below
        // API 23, where nothing is checked.
        return !arrayList.isEmpty() ? arrayList.toArray(new String[arrayList.size()]) : null;
    }
    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23, or with a null context or array, nothing is checked and the result is
        // true; an empty array also gives true.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static final String messageLocationPermission="Location permission is necessary for searching BLE devices";
    public static final String messageBluetoothScanPermission="BLUETOOTH_SCAN permission is necessary for look for" +" Bluetooth devices";
    public static final String messageBluetoothConnectPermission="BLUETOOTH_CONNECT permission is necessary "+"for communicate with already-paired Bluetooth devices";

    /**
     * If permissions are not granted, this method requests them.
     * @return  true - all permissions are granted,
     *          false otherwise
     */
    public boolean checkListOfPermissions() {
        // The flag shows the state before any request, so false means a system dialog may follow
        // and the outcome arrives later in onRequestPermissionsResult.
        boolean flag= hasPermissions(mContext, mPERMISSIONS);
        // Request permission
        if (!flag) {
            String[] needPermission = needPermissions(mContext, mPERMISSIONS);
            if(needPermission != null) {
                ActivityCompat.requestPermissions(activity, needPermission, REQUEST_ALL_PERMISSION);
            }
        }

        return(flag);
    }

    /**
     * This method become first destination for processing results from permissions
     *
     * @param code request code for permissions
     */
    public void onRequestPermissionsResult(int code,String[] permissions,int[] grantResults) {
        TPermission tp;
        // Checks the live grant state rather than grantResults, so a grant made through any
        // request path ends the chain.
        if(hasPermissions(mContext,mPERMISSIONS)){
            mInterface.BluetoothPermissionsGranted();
            return;
        }
        int i;
        int cnt=0;
        boolean multiShow=false;
        // iCntRequests only grows when a rationale Snackbar was shown, so cnt counts permissions
        // already explained to the user; when all were explained, only the settings route is left.
        for(i=0;i<CNT_PERMISS;i++) {
            if(massPermiss[i].iCntRequests>0)
                cnt++;
        }
        if(cnt==CNT_PERMISS)
            multiShow=true;

        if (multiShow) {
            showNoPermissionSnackbar(getRestPermissions());
            return;
        }

        // After the combined dialog, the first missing permission in slot order is asked for on
        // its own.
        if( code==REQUEST_ALL_PERMISSION )
        {
            for(i=0;i<CNT_PERMISS;i++) {
                tp = massPermiss[i];
                if(!hasPermissions(mContext,tp.mPermission)) {
                    requestWithRationale(tp);
                    return;
                }
            }
        }
        // Example on Android 12 with both denied and no rationale shown: the combined code leads
        // to a request for BLUETOOTH_SCAN alone; its code matches slot 0, so BLUETOOTH_CONNECT is
        // requested next if still missing and never explained; when slot 1's code returns there is
        // no later slot and the settings Snackbar appears.
        for(i=0;i<CNT_PERMISS;i++) {
            if( code==massPermiss[i].iREQUEST_CODE ) {
                int j;
                for(j=i+1;j<CNT_PERMISS;j++) {
                    tp = massPermiss[j];
                    if(!hasPermissions(mContext,tp.mPermission) && tp.iCntRequests==0) {
                        requestWithRationale(tp);
                        return;
                    }
                }
                showNoPermissionSnackbar(getRestPermissions());
            }
        }
    }

    /**
     * This method requests the permission; if a rationale should be shown,
     * it first shows a Snackbar with text about importance of the permission
     *
     * @param tp requested permission
     * @see #requestPerms(String[], int)
     */
    private void requestWithRationale(TPermission tp) {
        // When a rationale is due, the request waits until the user presses OK; otherwise it is
        // made at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, tp.mPermission)) {
            tp.iCntRequests++;
            Snackbar snackbar = Snackbar.make(extView, tp.sMessage, Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Re-requests only this permission under its own code, so result
                            // handling resumes at this slot.
                            requestPerms(new String[]{tp.mPermission}, tp.iREQUEST_CODE);
                        }
                    });
            // snackbar_text is the message view; raising its line limit keeps longer messages from
            // being cut short.
            TextView snackbarActionTextView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            snackbarActionTextView.setMaxLines(5);
            snackbar.show();
        } else {
            requestPerms(new String[]{tp.mPermission}, tp.iREQUEST_CODE);
        }
    }

    public static final int PERMISSION_REQUEST_CODE=157157;
    /**
     * If permission is declined by user,
     * we may open Settings
     */
    private void openApplicationSettings() {
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + mContext.getPackageName()));
        // The Activity sees PERMISSION_REQUEST_CODE in its activity-result callback when the user
        // comes back from settings.
        activity.startActivityForResult(appSettingsIntent, PERMISSION_REQUEST_CODE);
    }
    /**
     * This method shows a Snackbar with the given message.
     * If user press "settings" he goes to the application settings
     */
    private void showNoPermissionSnackbar(String message) {

        Snackbar snackbar = Snackbar.make(extView, message, Snackbar.LENGTH_INDEFINITE)
                .setAction("SETTINGS", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openApplicationSettings();
                        Handler mMainThreadHandler =
                                new Handler(Looper.getMainLooper());
                        // Posting to the main looper runs the toast after this click handler
                        // returns, so it shows alongside the settings screen.
                        mMainThreadHandler.post(() ->
                                ToastSdm.toastInfo(activity.getApplicationContext(),
                                        "Please open Permissions\nand grant permissions",
                                        Toast.LENGTH_LONG));
                    }
                });
        TextView snackbarActionTextView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        snackbarActionTextView.setMaxLines(20);
        snackbar.show();
    }

    /**
     * Method request permission through the Activity
     *
     * @param permissions permissions for request
     * @param requestCode request code for permissions
     */
    private void requestPerms(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
    public interface iCheckPermission
    {
        void BluetoothPermissionsGranted();
    }
    private String getRestPermissions()
    {
        // Example: on Android 12 with only connect missing, the text is this header, then "\n1) "
        // and the connect message; numbers count missing permissions only.
        StringBuilder sb=new StringBuilder("We need such permissions:");
        int i;
        int cnt=0;
        for(i=0;i<CNT_PERMISS;i++)
        {
            TPermission tp=massPermiss[i];
            if(!hasPermissions(mContext,tp.mPermission))
                sb.append(String.format("\n%d) %s",++cnt,tp.sMessage));
        }
        return(sb.toString());
    }
    public static boolean hasLocationPermissions(Context context) {
        return hasPermissions(context,Manifest.permission.ACCESS_FINE_LOCATION);
    }
    public static boolean hasBluetoothPermissions(Context context) {
        // From Android 12 only BLUETOOTH_SCAN is checked here, connect has its own method; API 23
        // to 30 checks fine location; older versions return true.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            return hasPermissions(context, Manifest.permission.BLUETOOTH_SCAN);
        }
        else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            return hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        else
            return true;
    }
    /**
     * Below Android 12 this returns true without any check.
     */
    public static boolean hasBluetoothScanPermissions(Context context) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            return hasPermissions(context, Manifest.permission.BLUETOOTH_SCAN);
        }
        else
            return true;
    }
    public static boolean hasBluetoothConnectPermissions(Context context) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            return hasPermissions(context, Manifest.permission.BLUETOOTH_CONNECT);
        }
        else
            return true;
    }
    public static boolean hasWriteExternalStorePermissions(Context context) {
        return hasPermissions(context,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    public static boolean hasReadPhoneStatePermissions(Context context) {return hasPermissions(context,Manifest.permission.READ_PHONE_STATE);}
    public static boolean hasCameraPermissions(Context context) {
        return hasPermissions(context,Manifest.permission.CAMERA);
    }
}
