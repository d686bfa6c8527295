/*
 * Chooses a protocol for one device from its name and transport, queues the packets the host hands
 * in, and later passes them to that protocol in arrival order. The constructor calls
 * detectScannerType, which tries the name rules in a fixed order and takes the first match. Only
 * the BlueSnap RTS, CFRu5000 and TruConnect codes get a Scanner; other devices get none, and their
 * data goes to the host unchanged. attach and attach_with_characteristic only enqueue copies, and
 * parse drains the queue, routing each packet by its mode flag and by the scanner's current mode.
 */
package com.garrobex.scanners;

import android.content.Context;

import com.garrobex.loggerlib.Logger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Picks and feeds a device's scanner protocol; holds the SDM's device-name rules and type codes. */
public class ScannerHandler implements ScannerCommands
{
    /**
     * Shared by all handlers: each constructor replaces it with its own logger, so every handler
     * and the static name rules log through the logger given last, or through a default Logger
     * before any handler exists.
     */
    public static Logger gLogger = new Logger();

    /** bleServiceType of a device that offers the TruConnect service. */
    public static final int BLE_SERVICE_TRUCONNECT = 1;
    /** detectScannerType for a name no rule knows. */
    public static final int SCANNER_TYPE_UNKNOWN = 0;

    /** Name parts of the kinds that have a type code but no isDeviceXxx rule, with their code. */
    private static final Object[][] TYPE_BY_NAME_PART =
    {
        {"KDC", 1}, {"Acme", 2}, {"IP30", 8}, {"DWP 101", 10}, {"DWP 102", 11}, {"PS-IN101", 12},
        {"CHS7", 15}, {"3002i", 16}, {"vWand", 19}, {"CS3070", 25}, {"4000i", 26}, {"2002i", 27},
        {"WiSnap", 100}, {"Remote BlueSnap", 101}
    };

    /** The device's protocol; null when this library has none for it. */
    private final Scanner m_scanner;
    /**
     * Used as the message id when a device without a protocol forwards its data.
     */
    private final String m_strAddress;
    private final ScannerCallbacks m_callbacks;
    /** Received packets in arrival order. */
    private final Queue<Packet> m_lstPackets = new ConcurrentLinkedQueue<>();

    /** One received packet; bMode marks a TruConnect mode packet. */
    private static final class Packet
    {
        /**
         * True for packets from attach_with_characteristic, which parse sends to
         * processCommandResponse even outside a config session.
         */
        final boolean bMode;
        /**
         * A copy taken at attach time, so the caller may reuse or clear its buffer right
         * afterwards.
         */
        final byte[] data;

        Packet(boolean bMode, byte[] data)
        {
            this.bMode = bMode;
            this.data = data;
        }
    }

    /**
     * connType 2 means BLE: it is passed as isBle to detectScannerType and is required for the
     * TruConnect protocols. It also goes to each scanner as its device id.
     */
    public ScannerHandler(String address, String name, String bleName, ScannerCallbacks callbacks, int connType,
                          Logger logger, Context context, int bleServiceType)
    {
        gLogger = logger;
        m_strAddress = address;
        m_callbacks = callbacks;

        // Worked cases: the BLE name "EUB4reboot" matches the EUB4 rule (38), so with connType 2
        // it gets EUB4RebootScanner. "EUB4-123" gets a plain TruConnectScanner, and an EUB4 name
        // with any other connType gets no scanner.
        int iType = detectScannerType(name, connType == 2, bleServiceType);
        // The address goes first to every constructor: it is the id of each SendMessage.
        if (iType == 33)
            m_scanner = new BlueSnapRTSScanner(address, name, callbacks, connType);
        else if (iType == 106)
            m_scanner = new CFRu5000Scanner(address, name, callbacks, connType);
        else if ((iType == 38 || iType == 200) && connType == 2)  // TruConnect is a BLE module
            m_scanner = EUB4RebootScanner.SESSION_NAME.equals(name) ? new EUB4RebootScanner(address, name, callbacks, connType)
                    : new TruConnectScanner(address, name, callbacks, connType);
        else
            m_scanner = null;

        // Logs the chosen class name, or "none" when the device falls through to raw forwarding.
        gLogger.putt("ScannerHandler[%s, %s, bleName:%s] type:%d scanner:%s\n", address, name, bleName, iType,
                m_scanner == null ? "none" : m_scanner.getClass().getSimpleName());
    }
//-----------------------------------------------------------------------------------------------------------------------------
    @Override
    public void startConfig()
    {
        if (m_scanner != null)
            m_scanner.startConfig();
    }
//-----------------------------------------------------------------------------------------------------------------------------
    @Override
    public void releaseResource()
    {
        // Queued packets are dropped first, so a later parse delivers nothing attached before the
        // release.
        m_lstPackets.clear();
        if (m_scanner != null)
            m_scanner.releaseResource();
    }
//-----------------------------------------------------------------------------------------------------------------------------
    @Override
    public void attach(ByteArrayBuffer buffer)
    {
        // Only enqueues; nothing reaches the scanner until parse runs.
        m_lstPackets.add(new Packet(false, buffer.toByteArray()));
    }
//-----------------------------------------------------------------------------------------------------------------------------
    @Override
    public void attach_with_characteristic(ByteArrayBuffer buffer)
    {
        m_lstPackets.add(new Packet(true, buffer.toByteArray()));
    }
//-----------------------------------------------------------------------------------------------------------------------------
    /**
     * Hands every queued packet, whole and in order, to the scanner: mode packets and config-session
     * data to processCommandResponse, other data to parsePacket. A device with no protocol sends its
     * bytes to the host as they are.
     */
    @Override
    public void parse()
    {
        Packet packet;
        // poll removes each packet as it is handled, so packets attached while the loop runs can
        // be handled in this same call.
        while ((packet = m_lstPackets.poll()) != null)
        {
            if (m_scanner == null)
            {
                // Raw bytes go out as a read (cmd 115) with their length as m1, whatever the
                // packet's mode flag.
                m_callbacks.SendMessage(m_strAddress, 115, packet.data.length, 0, packet.data);
                continue;
            }
            // Each packet gets its own buffer sized to fit it, so the scanner never sees the bytes
            // of an earlier packet in this buffer.
            ByteArrayBuffer buffer = new ByteArrayBuffer(packet.data.length);
            buffer.append(packet.data, 0, packet.data.length);
            // m_iMode is read again for each packet, so a mode change made while one packet is
            // handled applies to the next one.
            if (packet.bMode || m_scanner.m_iMode == Scanner.MODE_CONFIG)
                m_scanner.processCommandResponse(buffer);
            else
                m_scanner.parsePacket(buffer);
        }
    }
//-----------------------------------------------------------------------------------------------------------------------------
    /**
     * Drives a BlueSnap RTS line: state 11 on, 12 off, 13 on then off after timeout ms. False when the
     * device is no BlueSnap RTS or refuses (its toast says why).
     */
    public boolean setRTSline(int state, int timeout)
    {
        // Any other protocol, or no protocol, gives false without touching the device.
        if (m_scanner instanceof BlueSnapRTSScanner)
            return ((BlueSnapRTSScanner) m_scanner).setRTSline(state, timeout);
        return false;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    public static int detectScannerType(String name, boolean isBle)
    {
        // Service 0 never equals BLE_SERVICE_TRUCONNECT, so this form never yields 200.
        return detectScannerType(name, isBle, 0);
    }
//-----------------------------------------------------------------------------------------------------------------------------
    /**
     * The scanner-type code of a device name (codes as DeviceListActivity.convertTypeToIndex maps them).
     * An unknown BLE name on the TruConnect service gives the generic TruConnect code 200.
     */
    public static int detectScannerType(String name, boolean isBle, int bleServiceType)
    {
        // Stays 0 unless a rule below matches.
        int iType = SCANNER_TYPE_UNKNOWN;

        // The first matching rule wins, so the order settles overlaps. A name starting "RTS" is 33
        // even if it also contains "U5000", and "Scanfob-UHF qid" is 20 because the QID rule comes
        // before the UHF rule.
        if (isDeviceBlueSnapRTS(name)) iType = 33;
        else if (isDeviceCfRu5000(name)) iType = 106;
        else if (isDeviceCfRu5106(name)) iType = 103;
        else if (isDeviceCfRu5109(name)) iType = 105;
        else if (isDeviceCfRu5102(name)) iType = 107;
        else if (isDeviceCfRu5202(name)) iType = 108;
        else if (isDeviceEUB4(name)) iType = 38;
        else if (isDeviceEUA(name)) iType = 24;
        else if (isDeviceRS4(name)) iType = 23;
        else if (isDeviceRS3(name)) iType = 34;
        else if (isDeviceNF2(name)) iType = 31;
        else if (isDeviceNF4(name)) iType = 37;
        else if (isDeviceDX1(name)) iType = 32;
        else if (isDeviceSU2(name)) iType = 42;
        else if (isDeviceU1862(name)) iType = 22;
        else if (isDeviceUhf1128(name)) iType = 17;
        else if (isDeviceUhf1153(name)) iType = 18;
        else if (isDeviceScanfobQID(name)) iType = 20;
        else if (isDeviceScanfobHF(name)) iType = 6;
        else if (isDeviceScanfobUHF(name)) iType = 7;
        else if (isDeviceDISTO(name)) iType = 29;
        else if (isDeviceITAG(name)) iType = 35;
        else if (isDeviceEziWeighScale(name)) iType = 39;
        else if (isDevicePosiTector(name)) iType = 40;
        else if (starts(name, "GPS")) iType = 30;
        else if (starts(name, "PX20") || has(name, "PX-20")) iType = 41;
        else
        {
            // Rows are tried in order and the first part found wins: a name holding both "KDC" and
            // "WiSnap" gives 1.
            for (Object[] row : TYPE_BY_NAME_PART)
            {
                if (has(name, (String) row[0]))
                {
                    iType = (Integer) row[1];
                    break;
                }
            }
            // Scanfob 2006: LE over BLE, else SPP
            if (iType == SCANNER_TYPE_UNKNOWN && (starts(name, "Scanfob", "OPN2006")))
                iType = isBle ? 21 : 3;
            // The generic TruConnect code is the last resort. A null name on BLE with service 1
            // still gives 200, because every name rule returns false for null.
            if (iType == SCANNER_TYPE_UNKNOWN && isBle && bleServiceType == BLE_SERVICE_TRUCONNECT)
                iType = 200;
        }

        // %B prints the isBle flag as TRUE or FALSE.
        gLogger.putt("ScannerHandler.detectScannerType[%s, ble:%B, service:%d]: %d\n", name, isBle, bleServiceType, iType);
        return iType;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    private static boolean starts(String name, String... prefixes)
    {
        // A null name matches no prefix, so every rule built on starts is false for it.
        if (name != null)
            for (String s : prefixes)
                if (name.startsWith(s))
                    return true;
        return false;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    private static boolean has(String name, String... parts)
    {
        // contains is case-sensitive, so "Disto" does not match the "DISTO" part; a null name
        // gives false.
        if (name != null)
            for (String s : parts)
                if (name.contains(s))
                    return true;
        return false;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    // Name rules: the BLE prefix, and for models also the BLE name and USB display name.
    public static boolean isDeviceSUH(String name) { return starts(name, "SUH"); }
    public static boolean isDeviceSNF(String name) { return starts(name, "SNF"); }
    /**
     * Either prefix is enough, or the model name anywhere in the name.
     */
    public static boolean isDeviceSU2(String name) { return starts(name, "SU2", "USL") || has(name, "Ultra-RE40e"); }
    /**
     * The prefix test covers the short BLE name, and the contains test covers the model and USB
     * names: "USB idChamp-RS4" passes by its part.
     */
    public static boolean isDeviceRS4(String name) { return starts(name, "RS4") || has(name, "idChamp-RS4", "idChamp RS4", "EM-RS4"); }
    public static boolean isDeviceRS3(String name) { return starts(name, "RS3") || has(name, "idChamp RS3", "EM-RS3"); }
    /** An RS3 name; the caller asks it only of classic-Bluetooth devices. */
    public static boolean isDeviceRS3_SPP(String name) { return isDeviceRS3(name); }
    /**
     * Kept apart from EUB4 by the third letter, so "EUB4reboot" is never taken as EUA.
     */
    public static boolean isDeviceEUA(String name) { return starts(name, "EUA") || has(name, "idChamp-EUA"); }
    /** Also true for the "EUB4reboot" session name. */
    public static boolean isDeviceEUB4(String name) { return starts(name, "EUB") || has(name, "idChamp-EUB4"); }
    public static boolean isDeviceDB9(String name) { return starts(name, "DB9"); }
    /**
     * Checked first in detectScannerType, so any name beginning with "RTS" takes code 33.
     */
    public static boolean isDeviceBlueSnapRTS(String name) { return starts(name, "RTS"); }
    /** idChamp Ultra-RSA. */
    public static boolean isDeviceCfRu5103(String name) { return starts(name, "RSA") || has(name, "Ultra-RSA"); }
    public static boolean isDeviceNF2(String name) { return starts(name, "NF2") || has(name, "idChamp NF2", "EM-NF2"); }
    public static boolean isDeviceDX1(String name) { return starts(name, "DX1") || has(name, "idChamp-DX1", "idChamp DX1"); }
    public static boolean isDeviceNF4(String name) { return starts(name, "NF4") || has(name, "idChamp-NF4", "idChamp NF4", "EM-NF4"); }
    /**
     * Only these two capitalisations count: "Itag" does not match.
     */
    public static boolean isDeviceITAG(String name) { return starts(name, "iTAG", "ITAG"); }
    public static boolean isDeviceScanfob2Di(String name) { return has(name, "2Di"); }
    public static boolean isDeviceCfRu5106(String name) { return has(name, "U5106"); }
    public static boolean isDeviceCfRu5109(String name) { return has(name, "U5109", "Ultra-5109"); }
    /**
     * In detectScannerType U5000 is tested before U5106, U5109, U5102 and U5202, so a name holding
     * two of these parts takes the first one in that order.
     */
    public static boolean isDeviceCfRu5000(String name) { return has(name, "U5000"); }
    public static boolean isDeviceCfRu5102(String name) { return has(name, "U5102"); }
    public static boolean isDeviceCfRu5202(String name) { return has(name, "U5202"); }
    public static boolean isDeviceEziWeighScale(String name) { return has(name, "EziWeigh"); }
    /**
     * Prefixes only: "My PosiTector" does not match.
     */
    public static boolean isDevicePosiTector(String name) { return starts(name, "PosiTector", "WiEx"); }
    /**
     * The "®" parts match only names that hold that exact character.
     */
    public static boolean isDeviceU1862(String name) { return has(name, "1862ULE", "idChamp-1862", "idC-1862", "idChamp® 1862"); }
    public static boolean isDeviceDISTO(String name) { return has(name, "DISTO"); }
    public static boolean isDeviceUhf1128(String name) { return has(name, "idChamp® 1128", "idChamp 1128", "idChamp-1128"); }
    public static boolean isDeviceUhf1153(String name) { return has(name, "idChamp® 1153", "idChamp 1153", "idChamp-1153"); }
    /**
     * Exact, case-sensitive match; null gives false.
     */
    public static boolean isDeviceUndefined(String name) { return "Undefined".equals(name); }
    public static boolean isDeviceScanfobUHF(String name) { return has(name, "Scanfob-UHF", "ICEKEY UHF"); }
    public static boolean isDeviceScanfobHF(String name) { return has(name, "Scanfob-HF"); }
    /**
     * Only these two spellings count: "QID" or "Qid" does not match.
     */
    public static boolean isDeviceScanfobQID(String name) { return has(name, "qid", "qID"); }
}
