/*
 * Sends a fixed text body by HTTP POST through Volley, declaring it as UTF-8 XML; the response
 * reaches the given listener as a String.
 */
package com.garrobex.serialdevicemanager.cih;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

/** A POST StringRequest whose body is the given text, sent as text/xml. */
public class CustomBodyStringRequest extends StringRequest {

    private final String body;

    public CustomBodyStringRequest(final String url, final String body, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.body = body;
    }

    @Override
    public String getBodyContentType() {
        return "text/xml; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // The text is encoded again on each call, with the same charset that getBodyContentType
        // names.
        return body.getBytes(StandardCharsets.UTF_8);
    }
}
