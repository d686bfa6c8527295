package com.garrobex.serialdevicemanager.cih;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/** Base of the cloud requests: holds the Volley request and its listener, and sends it. */
public abstract class CihBasicRequest {

    /** Rewrites each request's URL before it is sent (e.g. to a local server); null sends it as given. */
    public static HurlStack.UrlRewriter urlRewriter = null;

    private static RequestQueue queue = null;

    protected Request<String> request;
    protected CihResponseListener responseListener;

    /** Adds the request to the process-wide queue; the listener is called on the main thread. */
    public void send(final Context context) {
        getQueue(context).add(request);
    }

    private static synchronized RequestQueue getQueue(final Context context) {
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext(),
                    new HurlStack(url -> urlRewriter == null ? url : urlRewriter.rewriteUrl(url)));
        return queue;
    }
}
