/*
 * Sends the partner-scanners request to a local stub server and checks what its listener is told,
 * then feeds XML-RPC reply texts straight to parseCihResponse and XMLRPCParser. setUp points the
 * request class's static URL rewriter at the stub; tearDown closes the server and clears the
 * rewriter. send builds a request, waits for the first callback and returns its text.
 */
package com.garrobex.serialdevicemanager.cih;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.cih.stub.PartnerScannersServer;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CihGetPartnerScannersRequestTest {

    /** What the listener was told. */
    static class Outcome implements CihResponseListener {
        String calls = "";

        public void onResponse(int requestCode, boolean success, String status) {
            calls += requestCode + " " + success + " " + status;
        }

        public void onErrorResponse(int requestCode, String message) {
            calls += requestCode + " error " + message;
        }
    }

    private PartnerScannersServer server;

    @Before
    public void setUp() throws Exception {
        SdmHandler.gLogger = new Logger();
        server = new PartnerScannersServer();
        String url = server.getUrl();
        // Only URLs containing the fixed cloud prefix are redirected to the stub; the rest of each
        // path is kept.
        CihBasicRequest.urlRewriter = u -> u.replace("https://scanner-cloud.example/", url);
    }

    @After
    public void tearDown() {
        server.close();
        CihBasicRequest.urlRewriter = null;
    }

    private String send(String companyNumber, String clientId) throws InterruptedException {
        Outcome outcome = new Outcome();
        new CihGetPartnerScannersRequest(companyNumber, clientId, "P-100", "C-7", "1.9.61", outcome)
                .send(RuntimeEnvironment.getApplication());
        // Polls for up to 15 s, idling the main looper so posted callbacks run and sleeping 20 ms
        // between rounds; on timeout the empty text is returned.
        for (long end = System.currentTimeMillis() + 15000; outcome.calls.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        return outcome.calls;
    }

    @Test
    public void partnerScannersComeBackOk() throws Exception {
        // the values are XML-escaped on the way: the server could not read them otherwise
        assertEquals("12 true OK", send("R&D <7>", "client-1"));
    }

    @Test
    public void missingValueAndClosedPort() throws Exception {
        // An empty clientId reaches the listener as success false with the server's status text;
        // 12 is the request code.
        assertEquals("12 false ERROR: missing clientId", send("1234", ""));
        // With the server closed the connection fails and onErrorResponse is called; its message
        // varies, so only the start of the text is checked.
        server.close();
        String calls = send("1234", "client-1");
        assertTrue(calls, calls.startsWith("12 error "));
    }

    /**
     * One param holding an array of two values: the status string and a JSON object as an untyped
     * value.
     */
    private static final String ARRAY_REPLY = "<?xml version=\"1.0\"?><methodResponse><params><param><value><array><data>"
            + "<value><string>OK</string></value><value>{\"a\":\"1\",\"n\":2,\"b\":true}</value></data></array></value></param></params></methodResponse>";
    /**
     * The status and the JSON as two string params, with whitespace between them and an escaped
     * ampersand.
     */
    private static final String TWO_PARAMS_REPLY = "<methodResponse><params>\n <param><value><string>OK</string></value></param>\n"
            + " <param><value><string>{\"a\":\"x &amp; y\"}</string></value></param>\n</params></methodResponse>";

    @Test
    public void parserRules() {
        CihGetPartnerScannersRequest r = new CihGetPartnerScannersRequest("1", "2", "3", "4", "5", new Outcome());
        // both reply shapes give the status, and their JSON is read
        assertEquals("OK", r.parseCihResponse(ARRAY_REPLY));
        assertEquals("OK", r.parseCihResponse(TWO_PARAMS_REPLY));
        // a null, object or array value is passed over
        assertEquals("OK", r.parseCihResponse(ARRAY_REPLY.replace("\"n\":2", "\"z\":null,\"o\":{\"k\":[1]},\"l\":[2],\"n\":2")));
        XMLRPCParser p = XMLRPCParser.parse(ARRAY_REPLY);
        assertEquals(1, p.getParamCount());
        assertEquals("array", p.getParamType(0));
        assertEquals(2, p.getArraySize(0));
        assertEquals("{\"a\":\"1\",\"n\":2,\"b\":true}", p.getArrayValue(0, 1));
        // Reading past the array's two values gives an empty string.
        assertEquals("", p.getArrayValue(0, 2));
        p = XMLRPCParser.parse(TWO_PARAMS_REPLY);
        assertEquals(2, p.getParamCount());
        assertEquals("string", p.getParamType(1));
        assertEquals("{\"a\":\"x & y\"}", p.getParamValue(1));
        // Past the last param the type is empty.
        assertEquals("", p.getParamType(2));
        p = XMLRPCParser.parse("<methodResponse><params><param><value><int> 7 </int></value></param></params></methodResponse>");
        // An int value comes back as the number, with its surrounding spaces trimmed.
        assertEquals(7, p.getParamValue(0));
        // a fault, malformed or cut input gives zero params, and the status is ""
        String[] bad = {"<methodResponse><fault><value><struct></struct></value></fault></methodResponse>",
                "not xml", "", ARRAY_REPLY.substring(0, ARRAY_REPLY.length() - 20), ARRAY_REPLY.replace("<data>", ""),
                "<methodResponse><params><param><value><int>x</int></value></param></params></methodResponse>"};
        for (String xml : bad) {
            assertEquals(xml, 0, XMLRPCParser.parse(xml).getParamCount());
            assertEquals(xml, "", r.parseCihResponse(xml));
        }
    }
}
