/*
 * Shows a toast on the main thread whatever thread calls. On the main thread it shows at once;
 * from any other thread it is posted to the main looper and shows after the caller has returned.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The SDM's toasts; callers on other threads are moved to the main thread.
 */
public class ToastSdm {

    public static void toastInfo(Context context, String text, int duration) {
        Runnable show = () -> Toast.makeText(context, text, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * The string is looked up on the caller's thread, before any hand-off to the main thread.
     */
    public static void toastInfo(Context context, int stringResId, int duration) {
        toastInfo(context, context.getString(stringResId), duration);
    }
}
