package com.garrobex.serialdevicemanager.cih;

/** The XML-RPC method calls sent to the cloud. */
public class CihTemplates {

    /** The getPartnerScanners methodCall: six string params in argument order. */
    public static String getPartnerScannersXml(final String protocolVersion, final String companyNumber, final String clientId, final String partnerId, final String partnerCompanyId, final String version) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodCall><methodName>getPartnerScanners</methodName><params>");
        for (String value : new String[]{protocolVersion, companyNumber, clientId, partnerId, partnerCompanyId, version})
            sb.append("<param><value><string>").append(escape(value)).append("</string></value></param>");
        return sb.append("</params></methodCall>").toString();
    }

    // A null value is sent as an empty string.
    private static String escape(final String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
