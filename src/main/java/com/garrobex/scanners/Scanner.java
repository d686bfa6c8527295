package com.garrobex.scanners;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Base of the scanner protocols: received data, command queue, config mode, messages to the host. */
public abstract class Scanner
{
    /** m_iMode outside a config session. */
    static final int MODE_DATA = 0;
    /** m_iMode from startConfig until finishMode: received data goes to processCommandResponse. */
    static final int MODE_CONFIG = 3;

    private final String m_strAddress;
    private final String m_strName;
    private final int m_iDeviceID;
    private ScannerCallbacks m_callbacks;

    /** Received bytes not yet consumed by the protocol. */
    final ByteArrayBuffer m_strSavedData = new ByteArrayBuffer(0);
    /** Data meant for the host; nothing fills it here, CFRu5000 clears it after a valid frame. */
    final ByteArrayBuffer m_baTrueData = new ByteArrayBuffer(0);
    /** Commands waiting for the reply to the one sent; the timer thread also clears it. */
    final Queue<Integer> m_lstCommands = new ConcurrentLinkedQueue<>();
    /** The command whose reply is awaited; 0 = none. */
    int m_iLastCmdSent = 0;
    int m_iMode = MODE_DATA;
    int m_iScannerType = 0;
    /** Genuine/licensed device; no check exists, so it stays false. */
    final boolean isCurGenuine = false;

    Scanner(String strAddress, String strName, ScannerCallbacks callbacks, int iDeviceID)
    {
        m_strAddress = strAddress;
        m_strName = strName;
        m_callbacks = callbacks;
        m_iDeviceID = iDeviceID;
        ScannerHandler.gLogger.putt("Scanner[%s, %s, %d]\n", m_strAddress, m_strName, m_iDeviceID);
    }
//-----------------------------------------------------------------------------------------------------------------------------
    /** Data outside a config session. */
    protected abstract boolean parsePacket(ByteArrayBuffer arrPacket);
//-----------------------------------------------------------------------------------------------------------------------------
    /** Appends the packet to m_strSavedData; the subclasses parse it. */
    protected boolean processCommandResponse(ByteArrayBuffer arrData)
    {
        byte[] ba = arrData.toByteArray();
        m_strSavedData.append(ba, 0, ba.length);
        return false;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    /** Records the command as sent; the subclasses transmit it. */
    protected void sendCommand(int iCmd)
    {
        m_iLastCmdSent = iCmd;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    void putCommand(int iCmd)
    {
        m_lstCommands.add(iCmd);
    }
//-----------------------------------------------------------------------------------------------------------------------------
    /** Takes the oldest queued command, or -1 when none is left. */
    int getNextCommand()
    {
        Integer iCmd = m_lstCommands.poll();
        return iCmd == null ? -1 : iCmd;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    public void startConfig()
    {
        ScannerHandler.gLogger.putt("Scanner.startConfig\n");
        m_iMode = MODE_CONFIG;
        m_iLastCmdSent = 0;
        m_strSavedData.clear();
    }
//-----------------------------------------------------------------------------------------------------------------------------
    /** Ends the config session; commands still queued are dropped. */
    void finishMode()
    {
        ScannerHandler.gLogger.putt("Scanner.finishMode\n");
        m_iMode = MODE_DATA;
        m_lstCommands.clear();
    }
//-----------------------------------------------------------------------------------------------------------------------------
    /** After this nothing more reaches the host. */
    public void releaseResource()
    {
        ScannerHandler.gLogger.putt("Scanner.releaseResource\n");
        m_lstCommands.clear();
        m_callbacks = null;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    void SendMessage(int iCmd, int m1, Object data)
    {
        ScannerCallbacks callbacks = m_callbacks;
        if (callbacks != null)
            callbacks.SendMessage(m_strAddress, iCmd, m1, 0, data);
    }
//-----------------------------------------------------------------------------------------------------------------------------
    /** One read (e.g. a tag id) for the host. */
    void postData(String strData)
    {
        byte[] ba = strData.getBytes(StandardCharsets.UTF_8);
        SendMessage(115, ba.length, ba);
    }
//-----------------------------------------------------------------------------------------------------------------------------
    /** Bytes for the host to write to the device. */
    void sendData(byte[] data)
    {
        SendMessage(103, data.length, data);
    }
//-----------------------------------------------------------------------------------------------------------------------------
    void showToast(String strMsg)
    {
        SendMessage(12, 0, strMsg);
    }
}
