package com.garrobex.serialdevicemanager.cih;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** Reads the params of an XML-RPC methodResponse; a fault or malformed input gives no params. */
public class XMLRPCParser {

    private final ArrayList<String> types = new ArrayList<>();
    // String, Integer, Boolean or Double for scalars; List<String> of the items' text for an array
    private final ArrayList<Object> values = new ArrayList<>();

    public static XMLRPCParser parse(final String xml) {
        XMLRPCParser p = new XMLRPCParser();
        try {
            XmlPullParser x = Xml.newPullParser();
            x.setInput(new StringReader(xml));
            x.nextTag();
            x.require(XmlPullParser.START_TAG, null, "methodResponse");
            x.nextTag();
            x.require(XmlPullParser.START_TAG, null, "params");
            String[] type = new String[1];
            while (x.nextTag() == XmlPullParser.START_TAG) {
                x.require(XmlPullParser.START_TAG, null, "param");
                x.nextTag();
                Object value = readValue(x, type);
                p.types.add(type[0]);
                p.values.add(convert(type[0], value));
                x.nextTag();
                x.require(XmlPullParser.END_TAG, null, "param");
            }
            x.require(XmlPullParser.END_TAG, null, "params");
            x.nextTag();
            x.require(XmlPullParser.END_TAG, null, "methodResponse");
            if (x.next() != XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("content after methodResponse");
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            p.types.clear();
            p.values.clear();
        }
        return p;
    }

    // The parser is on <value>; leaves it on </value>. type[0] gets the type element's name.
    private static Object readValue(final XmlPullParser x, final String[] type) throws XmlPullParserException, IOException {
        x.require(XmlPullParser.START_TAG, null, "value");
        String text = "";
        int ev = x.next();
        if (ev == XmlPullParser.TEXT) {
            text = x.getText();
            ev = x.next();
        }
        Object value = text;
        type[0] = "string";
        if (ev == XmlPullParser.START_TAG) {
            type[0] = x.getName();
            if (type[0].equals("array")) {
                ArrayList<String> items = new ArrayList<>();
                x.nextTag();
                x.require(XmlPullParser.START_TAG, null, "data");
                String[] itemType = new String[1];
                while (x.nextTag() == XmlPullParser.START_TAG) {
                    Object item = readValue(x, itemType);
                    items.add(item instanceof String ? (String) item : "");
                }
                x.require(XmlPullParser.END_TAG, null, "data");
                x.nextTag();
                value = items;
            } else {
                value = readText(x);
            }
            x.nextTag();
        }
        x.require(XmlPullParser.END_TAG, null, "value");
        return value;
    }

    // All text inside the current element; leaves the parser on its end tag.
    private static String readText(final XmlPullParser x) throws XmlPullParserException, IOException {
        int depth = x.getDepth();
        StringBuilder sb = new StringBuilder();
        int ev;
        while ((ev = x.next()) != XmlPullParser.END_TAG || x.getDepth() > depth) {
            if (ev == XmlPullParser.TEXT)
                sb.append(x.getText());
            else if (ev == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("unexpected end");
        }
        return sb.toString();
    }

    private static Object convert(final String type, final Object value) {
        if (!(value instanceof String))
            return value;
        String s = ((String) value).trim();
        switch (type) {
            case "int":
            case "i4":
                return Integer.valueOf(s);
            case "boolean":
                return s.equals("1");
            case "double":
                return Double.valueOf(s);
            default:
                return value;
        }
    }

    public int getParamCount() {
        return types.size();
    }

    /** The param's type ("string", "array", "int"...); "" when there is no such param. */
    public String getParamType(final int i) {
        return i >= 0 && i < types.size() ? types.get(i) : "";
    }

    /** Number of items in an array param; 0 when the param is not an array. */
    public int getArraySize(final int param) {
        return param >= 0 && param < values.size() && values.get(param) instanceof List ? ((List<?>) values.get(param)).size() : 0;
    }

    /** Text of an array param's item; "" when there is no such item. */
    public String getArrayValue(final int param, final int index) {
        if (index < 0 || index >= getArraySize(param))
            return "";
        return (String) ((List<?>) values.get(param)).get(index);
    }

    /** The param's value (a String for string params); "" when there is no such param. */
    public Object getParamValue(final int i) {
        return i >= 0 && i < values.size() ? values.get(i) : "";
    }
}
