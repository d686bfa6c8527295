/*
 * Stand-in for the cloud endpoint that CihGetPartnerScannersRequest posts to (the XML-RPC service
 * behind upload_scanlist.php), which can't be had. A plain JDK HTTP server on loopback, on a free
 * port. It reads the getPartnerScanners methodCall and answers a methodResponse computed from it:
 * an array [status, JSON] with "OK" and the partner's scanners from partner_scanners.txt beside
 * this file, or [error status] when a value is empty or the partner is unknown; a fault when the
 * call itself is wrong.
 */
package com.garrobex.serialdevicemanager.cih.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

/** Local replacement of the partner-scanner XML-RPC endpoint. */
public class PartnerScannersServer implements AutoCloseable {

    static final String DATA = "stubs/devices/com/garrobex/serialdevicemanager/cih/stub/partner_scanners.txt";
    static final String[] NAMES = {"protocolVersion", "companyNumber", "clientId", "partnerId", "partnerCompanyId", "version"};

    private final HttpServer server;

    public PartnerScannersServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL of this server, e.g. http://127.0.0.1:port/ */
    public String getUrl() {
        InetAddress a = server.getAddress().getAddress();
        String host = a instanceof Inet6Address ? "[" + a.getHostAddress() + "]" : a.getHostAddress();
        return "http://" + host + ":" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            reply = answer(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = fault(e.toString());
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static String answer(String call) throws Exception {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(call)));
        String method = d.getElementsByTagName("methodName").item(0).getTextContent().trim();
        NodeList params = d.getElementsByTagName("param");
        if (!method.equals("getPartnerScanners") || params.getLength() != NAMES.length)
            return fault("bad call " + method + " with " + params.getLength() + " params");
        String[] v = new String[NAMES.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = params.item(i).getTextContent().trim();
            if (v[i].isEmpty())
                return response("ERROR: missing " + NAMES[i]);
        }
        for (String line : Files.readAllLines(Paths.get(DATA))) {
            String[] f = line.split(";");
            if (f.length == 3 && f[0].equals(v[3]) && f[1].equals(v[4]))
                return response("OK", "{\"partnerId\":\"" + f[0] + "\",\"count\":" + f[2].split(",").length
                        + ",\"scanners\":\"" + f[2] + "\"}");
        }
        return response("ERROR: unknown partner " + v[3]);
    }

    private static String response(String... items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<methodResponse><params><param><value><array><data>");
        for (String s : items)
            sb.append("<value><string>").append(escape(s)).append("</string></value>");
        return sb.append("</data></array></value></param></params></methodResponse>").toString();
    }

    private static String fault(String message) {
        return "<?xml version=\"1.0\"?>\n<methodResponse><fault><value><struct><member><name>faultCode</name><value><int>1</int></value></member>"
                + "<member><name>faultString</name><value><string>" + escape(message) + "</string></value></member></struct></value></fault></methodResponse>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
