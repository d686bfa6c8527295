/*
 * Sends an XML-RPC request to the CIH service through Volley and reports the outcome to a
 * CihResponseListener. The request body comes from CihTemplates, and the listener and request are
 * stored in fields of CihBasicRequest. A successful HTTP reply goes through parseCihResponse: the
 * first value is the status text, and when it is exactly "OK" the second value is read as a flat
 * JSON object. That object's entries are kept as strings in a ParseJSON map. A failed HTTP call
 * reaches onErrorResponse with the error's localized message.
 */
package com.garrobex.serialdevicemanager.cih;

import android.util.JsonReader;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

public class CihGetPartnerScannersRequest extends CihBasicRequest {

    private ParseJSON jsonParser = null;

    public CihGetPartnerScannersRequest(final String companyNumber, final String clientId, final String partnerId, final String partnerCompanyId, final String version, final CihResponseListener callBack) {
        String xmlString = CihTemplates.getPartnerScannersXml("2.0", companyNumber, clientId, partnerId, partnerCompanyId, version);
        // Must be set before the request is built, because both anonymous listeners read this
        // field when the reply arrives.
        responseListener = callBack;

        request = new CustomBodyStringRequest("https://scanner-cloud.example/upload_scanlist.php", xmlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String responseBody) {
                        SdmHandler.gLogger.putt("XML response from CIH:\n%s\n", responseBody);
                        String errorType = parseCihResponse(responseBody);
                        // The success flag ignores case, but the JSON step in parseCihResponse
                        // uses a case-sensitive match, so "ok" reports success without parsing
                        // JSON; an empty status (no params) reports false with "".
                        responseListener.onResponse(12, errorType.equalsIgnoreCase("OK"), errorType);
                    } },
                new Response.ErrorListener() {
                    public void onErrorResponse(final VolleyError error) {
                        SdmHandler.gLogger.putt("error from CIH: %s\n", error.getLocalizedMessage());
                        responseListener.onErrorResponse(12, error.getLocalizedMessage());
                    }
                }
        );
    }

    /**
     * Each call builds a new parser, so only the most recently parsed JSON is kept.
     */
    private void parseJson(final String JSON) {
        jsonParser = new ParseJSON();
        jsonParser.parse(JSON);
    }

    protected String parseCihResponse(final String xmlResponseBody) {
        String cihError = "";
        SdmHandler.gLogger.putt("CihGetPartnerScannersRequest.parseCihResponse\n");
        // Two reply shapes are accepted: an array whose elements 0 and 1 hold status and JSON, or
        // plain params 0 and 1 holding the same.
        XMLRPCParser parser = XMLRPCParser.parse(xmlResponseBody);
        int n = parser.getParamCount();
        for(int i=0; i<n; i++)
            SdmHandler.gLogger.putt("param%d: %s\n", i, parser.getParamType(i));
        if(n>0) {
            if(parser.getParamType(0).equalsIgnoreCase("array")) {
                int numParamsInResponse = parser.getArraySize(0);
                SdmHandler.gLogger.putt("array size %d\n", numParamsInResponse);
                cihError = parser.getArrayValue(0, 0);
                if(cihError.contentEquals("OK"))
                    parseJson(parser.getArrayValue(0, 1));
            } else {
                cihError = (String) parser.getParamValue(0);
                if(cihError.contentEquals("OK"))
                    parseJson((String) parser.getParamValue(1));
            }
        }
        // Stays "" when the reply has no params.
        return cihError;
    }

    private class ParseJSON {

        /**
         * Maps each top-level JSON key to its value as text.
         */
        private HashMap<String, String> values;

        public ParseJSON() {
            values = new HashMap<>();
        }

        public void parse(final String cihJson) {
            SdmHandler.gLogger.putt("CihGetPartnerScannersRequest parse JSON: %s\n", cihJson);
            JsonReader reader = new JsonReader(new StringReader(cihJson));
            try {
                // A malformed document raises an IOException (MalformedJsonException is one),
                // which is caught below after logging; entries read before the error stay in the
                // map.
                reader.beginObject();
                while (reader.hasNext()) {
                    String keyResult = reader.nextName();
                    String stringResult = null;
                    Boolean booleanResult = null;
                    // Numbers come back from nextString as text. A boolean makes nextString throw
                    // IllegalStateException, so it is read again and stored as "true" or "false";
                    // any other value (null, object, array) is skipped.
                    try {
                        stringResult = reader.nextString();
                    }
                    catch (IllegalStateException e) {
                        SdmHandler.gLogger.putt("CihGetPartnerScannersRequest IllegalStateException:\n%s\n", e.getMessage());
                        try {
                            booleanResult = reader.nextBoolean();
                        }
                        catch (IllegalStateException e2) { reader.skipValue(); }
                        // Stays null when the value was skipped, so nulls, objects and arrays
                        // store nothing.
                        if(booleanResult != null)
                            stringResult = String.valueOf(booleanResult);
                    }
                    // A repeated key overwrites the earlier value.
                    if(stringResult != null)
                        values.put(keyResult, stringResult);
                }
                reader.endObject();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
