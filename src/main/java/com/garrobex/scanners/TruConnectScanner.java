/*
 * Drives a TruConnect-style BLE module from its mode characteristic into remote command mode and
 * then through a short configuration exchange. startConfig reads the mode. A mode notification
 * that starts with the mode UUID may switch the module to command mode or start configSession.
 * Each later text response is split on CRLF, a header line gives a result code and a data length,
 * and the data is checked against that length. A complete response clears m_strSavedData, resets
 * m_iLastCmdSent and sends the next queued command or calls finishMode. m_iLastCmdSent is the
 * state that tells the parsers which command's reply they are reading.
 */
package com.garrobex.scanners;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class TruConnectScanner extends Scanner
{
    /**
     * Its 36-character text is the prefix that marks accumulated data as a mode notification
     * rather than a command-mode text reply.
     */
    public static final String  CHARACTERISTIC_TRUCONNECT_MODE_UUID    = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";
    public static final String  CHARACTERISTIC_TRUCONNECT_PER_RX_UUID   = "1cce1ea8-bd34-4813-a00a-c76e028fadcb";

    // Possible modes the module can be in
    public static final int STREAM_MODE = 1;
    public static final int LOCAL_COMMAND_MODE = 2;
    public static final int REMOTE_COMMAND_MODE = 3;

    //configuration commands
    protected static final int CMD_READ_MODE  = 1;
    protected static final int CMD_SET_CMD_MODE = 2;
    protected static final int CMD_SET_STREAM_MODE = 3;
    protected static final int CMD_GET_ALL = 4;
    protected static final int CMD_ENABLE_HEADER  = 5;
    protected static final int CMD_ENABLE_ECHO = 6;
    protected static final int CMD_SAVE = 7;
    protected static final int CMD_REBOOT = 8;
    protected static final int CMD_GFU_3_STDIO = 9;
    protected static final int CMD_GDI_3_OHI = 10;
    /**
     * Command ids double as indexes into CMD_DATA, so each id from 0 to 15 must match its row
     * there.
     */
    public static final int CMD_RTS_ENABLE = 11;
    public static final int CMD_RTS_DISABLE = 12;
    public static final int CMD_RTS_PULSE = 13;
    public static final int CMD_RTS1_ENABLE = 14;
    public static final int CMD_RTS1_DISABLE = 15;


    //response codes
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = 1;
    public static final int CODE_PARSE_ERROR = 2;
    public static final int CODE_UNKNOWN_CMD = 3;
    public static final int CODE_TOO_FEW_ARGS = 4;
    public static final int CODE_TOO_MANY_ARGS = 5;
    public static final int CODE_UNKNOWN_VAR = 6;
    public static final int CODE_INVALID_ARG = 7;

    /**
     * Both fields are set only by parseHeader and keep their -1 start values until the first
     * header arrives. They are never reset here, so a later response without a header leaves the
     * previous values in place.
     */
    private int m_iResponseCode = -1;
    private int m_iResponseDataLength  = -1;


    /**
     * Rows are indexed by command id, so row order must not change. Ids 1 to 3 have empty rows
     * because sendCommand handles them through SendMessage and never reaches sendData for them.
     * CMD_RTS_PULSE sends an empty payload. Each text row ends in a carriage return only, unlike
     * the CRLF that ends response lines.
     */
    protected static final  byte[][] CMD_DATA =
    {
        new byte[0] , // Dummy
        //get current mode
        new byte[0],
        //switch to local CMD mode
        new byte[0],
        //switch to stream mode
        new byte[0],
        // get all, done
        new byte[]{(byte) 'g', (byte) 'e',  (byte) 't', (byte) ' ', (byte) 'a', (byte) 'l', (byte) '\r' },
        //enable header
        new byte[]{(byte) 's', (byte) 'e', (byte) 't', (byte) ' ', (byte) 's', (byte) 'y', (byte) ' ', (byte) 'c', (byte)  ' ', (byte) 'h', (byte)  ' ', (byte) '1' , (byte) '\r' },
        //enable echo
        new byte[]{(byte) 's',  (byte) 'e', (byte) 't', (byte) ' ', (byte) 's', (byte) 'y', (byte) ' ', (byte) 'c', (byte)  ' ', (byte) 'e', (byte)  ' ', (byte) '1' , (byte) '\r' },
        //save settings
        new byte[]{(byte) 's', (byte) 'a', (byte) 'v', (byte) 'e' , (byte) '\r'},
        //reboot
        new byte[]{(byte) 'r', (byte) 'e', (byte) 'b', (byte) 'o', (byte) 'o', (byte) 't' , (byte) '\r'},
        //gfu 3
        new byte[]{(byte) 'g', (byte) 'f', (byte) 'u', (byte) ' ', (byte) '3', (byte) ' ', (byte) 's', (byte) 't', (byte) 'd', (byte) 'i', (byte) 'o' , (byte) '\r' },
        //gdi 3
        new byte[]{(byte) 'g', (byte) 'd', (byte) 'i', (byte) ' ', (byte) '3', (byte) ' ', (byte) 'o', (byte) 'h', (byte) 'i' , (byte) '\r' },
        //gse 3 0
        new byte[]{(byte) 'g', (byte) 's', (byte) 'e', (byte) ' ', (byte) '3', (byte) ' ', (byte) '0'  , (byte) '\r' },
        //gse 3 1
        new byte[]{(byte) 'g', (byte) 's', (byte) 'e', (byte) ' ', (byte) '3', (byte) ' ', (byte) '1'  , (byte) '\r' },
        //rts pulse - no data
        new byte[0],
        //gse 1 1
        new byte[]{(byte) 'g', (byte) 's', (byte) 'e', (byte) ' ', (byte) '1', (byte) ' ', (byte) '1'  , (byte) '\r' },
        //gse 1 0
        new byte[]{(byte) 'g', (byte) 's', (byte) 'e', (byte) ' ', (byte) '1', (byte) ' ', (byte) '0'  , (byte) '\r' }
    };

    /**
     * Indexed by the CODE_* values 0 to 7, so the order must match those constants.
     */
    private static final String[] CODE_STRING=
    {
        "Success",
        "Command failed",
        "Parse error",
        "Unknown command",
        "Too few args",
        "Too many args",
        "Unknown variable or option",
        "Invalid argument"
    };

    TruConnectScanner(String strAddress, String strName, ScannerCallbacks callbacks, int iDeviceID)
    {
        super(strAddress, strName, callbacks, iDeviceID);

        // The value 200 is the scanner type stored in the base class field.
        m_iScannerType =  200;

        ScannerHandler.gLogger.putt("TruConnectScanner object created\n");
    }



    /**
     * After splitting on CRLF, a header line must be exactly 7 characters and start with 'R'. Any
     * other line, including data lines, fails the test.
     */
    private boolean isPacketHeader(String str)
    {
        //check if valid packet header is contained in the buffer, ex. RS0165\r\n
        boolean bResult= str != null && str.length()==7 && str.startsWith("R");

        ScannerHandler.gLogger.putt("TruConnectScanner.isPacketHeader:%s [l=%d] Result=%s\n", str, str.length(), bResult?"true":"false");

        return bResult;
    }

    /**
     * Callers must pass a line that already passed isPacketHeader. For "R000004", character 1
     * gives code 0 and the remaining "00004" gives length 4. The return value is always false and
     * no caller uses it.
     */
    private boolean parseHeader(String str)
    {
        //parse header str, ex. R0165\r\n or Rs0165</r/n>
        //we have already checked the validity of the data
        ScannerHandler.gLogger.putt("parseHeader: %s\n", str);

        char c = str.charAt(1);

        m_iResponseCode = Integer.valueOf(""+c);
        m_iResponseDataLength  = Integer.valueOf(str.substring(2));

        ScannerHandler.gLogger.putt("detected code: %d, response data length: %d\n", m_iResponseCode , m_iResponseDataLength );

        return false;
    }

    /**
     * Only CODE_SUCCESS is handled, by delegating to processCommandResponseSuccsess. Every other
     * code returns false, which makes processCmdModeResponse show a toast and call finishMode.
     */
    private boolean processResponseCode(int iCode, String str)
    {
        //process code str, ex. R0/r/n
        boolean bResult=false;

        String strDesc = getResponseCodeText(iCode);

        ScannerHandler.gLogger.putt("TruConnectScanner.processResponseCode.response code: %d (%s)\n", iCode, strDesc );

        switch (iCode)
        {
            case CODE_SUCCESS:
            {
                return processCommandResponseSuccsess(str);
            }
        }

        return bResult;
    }

    /**
     * Runs once the module reports remote command mode. The command queue is cleared so leftovers
     * from an earlier session are not replayed. Echo and get-all are queued, and enable-header is
     * sent at once, so the header line exists before the longer replies are parsed.
     */
    void configSession()
    {
        ScannerHandler.gLogger.putt("TruConnectScanner.startConfig\n");

        m_lstCommands.clear();

        //enable echo
        putCommand(CMD_ENABLE_ECHO);
        //get all
        putCommand(CMD_GET_ALL);
        //let's start from enabling header
        sendCommand(CMD_ENABLE_HEADER);
    }

    /**
     * Linear scan that returns the index of the first line accepted by isPacketHeader, or -1 if
     * none is found, including for an empty array.
     */
    int  findPacketHeaderPosition(String[] straPackets)
    {
    //parse all packets to find the one that has valid header
        int iPacket=0;

        while (iPacket < straPackets.length)
        {
            if (isPacketHeader(straPackets[iPacket]))
                break;

            iPacket++;
        }

        if (iPacket >= straPackets.length)
            iPacket = -1;

        ScannerHandler.gLogger.putt("TruConnectScanner.findPacketHeaderPosition: %d\n", iPacket);

        return iPacket;
    }

    /**
     * A negative code, or one above 7, throws ArrayIndexOutOfBoundsException, a subclass of
     * IndexOutOfBoundsException, so it falls back to the generic text.
     */
    public String getResponseCodeText(int iCode)
    {
        String str;
        try
        {
            str = CODE_STRING[iCode];
        }
        catch (IndexOutOfBoundsException ex)
        {
           str = "Unknown response code: " + iCode;
        }

        return str;
    }

    /**
     * Only the enable-header and enable-echo commands are checked. contains is used so a trailing
     * carriage return on the echoed line still matches. Any other command yields false.
     */
    boolean isThereEcho(int iCurrentCommand, String str)
    {
        boolean bThereIsEcho = false;
        //analyze if echo was eanbled for command
        switch (iCurrentCommand)
        {
            case CMD_ENABLE_HEADER:
            {
                bThereIsEcho = str.contains(prepareEnableHeaderCmd());
                break;
            }
            case CMD_ENABLE_ECHO:
            {
                bThereIsEcho = str.contains(prepareEnableEchoCmd());
                break;
            }
        }

        ScannerHandler.gLogger.putt("TruConnectScanner.isThereEcho: %B\n", bThereIsEcho);

        return bThereIsEcho;
    }

    @Override
    protected boolean parsePacket(ByteArrayBuffer arrPacket)
    {
        ScannerHandler.gLogger.putt("TruConnectScanner.parsePacket\n");

        boolean bResult = false;

        // The base class handles the packet first, and the accumulated m_strSavedData is then
        // decoded with the platform default charset.
        super.processCommandResponse(arrPacket);

        String str = new String(m_strSavedData.toByteArray());

        if (!str.startsWith(CHARACTERISTIC_TRUCONNECT_MODE_UUID))
            bResult = processCmdModeResponse(str);

        return bResult;
    }

    /**
     * Returns true only when a full response was recognized. Only then is m_strSavedData cleared.
     * A false result leaves the buffer for a later call that may see a longer message.
     */
    boolean processCmdModeResponse(String strMessage)
    {
        boolean bResult = false;

        final String CR_LF = "\r\n";

        ScannerHandler.gLogger.putt("TruConnectScanner. processCmdModeResponse\n");
        ScannerHandler.gLogger.putt("TruConnectScanner.processCmdModeResponse[L=%d]:%s \n", strMessage.length(), strMessage);

        //split the message to meaningful strings. Ex. get all command reponse:
        /*
        set sy c e 0\r
        set sy c h 1\r
        SN...\r
        R0014\r\n
        SDM-Tru version ...\r\n
        */
        String []straPackets = strMessage.split(CR_LF);

        // A message with at most one line is treated as incomplete, unless the last command was
        // echo or header, whose short replies can still be complete.
        if ((straPackets == null || straPackets.length <=1) && this.m_iLastCmdSent != CMD_ENABLE_ECHO && m_iLastCmdSent!= CMD_ENABLE_HEADER)
        {
            ScannerHandler.gLogger.putt("TruConnectScanner.parseResponse.2\n");
        }
        else
        {
            //we get "get all" response - check if we get also enable header/echo responses here
            boolean bThereIsEcho = m_iLastCmdSent != CMD_ENABLE_ECHO && m_iLastCmdSent != CMD_ENABLE_HEADER || isThereEcho(m_iLastCmdSent, straPackets[0]);
            // bThereIsEcho is true for every other command, or when the first line repeats the
            // command text. It decides whether that first line is subtracted from the length
            // below.
            int iPktHeaderPos =  findPacketHeaderPosition(straPackets);

            // Without a second line or a header line, nothing can be checked, and bResult stays
            // false.
            if (straPackets.length <= 1 || iPktHeaderPos <= -1)
            {
                //valid response packet should have at least two strings
                ScannerHandler.gLogger.putt("TruConnectScanner.parseResponse.3\n");
            }
            else
            {
                parseHeader(straPackets[iPktHeaderPos].replace(CR_LF,""));

                //calculate actual string length without command response codes
                int iActualDataLength = strMessage.length();

                // A declared length below 2 means the reply has no data, so only the code matters.
                // Otherwise the message length, less echo, header and prompt lines, must equal the
                // declared length.
                if (m_iResponseDataLength  >= 2)
                {
                    //if we have data excluding echo and header, see if we have received length match
                    int iStringToClear = (straPackets[0].length() + 2) * (bThereIsEcho?1:0);
                    //do we have data?
                    iStringToClear += straPackets[iPktHeaderPos].length() + 2;
                    //calculate data length without header and empty data chunks
                    iActualDataLength -= iStringToClear;

                    //get actual data response string
                    String strResponseDataActual = "";

                    if (iPktHeaderPos <0)
                        iPktHeaderPos = 0;

                    // Lines starting with ">" are prompts. They are dropped from the data and
                    // their length is subtracted. For example, "set sy c h 1\r\nR000004\r\nOK\r\n"
                    // is 27 characters. Subtracting 14 for the echo and 9 for the header leaves 4,
                    // which matches the declared 4.
                    for (int i = iPktHeaderPos + 1 ; i < straPackets.length ; i++)
                    {
                        if (!straPackets[i].startsWith(">"))
                            strResponseDataActual += straPackets[i];
                        else
                        {
                            iActualDataLength -= straPackets[i].length();
                        }
                    }

                    int iHelper=0;

                    // For more than 4 lines with a declared length under 500, a tolerance of 2 per
                    // extra line is allowed. With 6 lines it is (6-4)*2 = 4, so a measured 96 also
                    // matches a declared 100.
                    if (straPackets.length > 4 && m_iResponseDataLength  < 500)
                    {
                        //helper logic to make sure not to lose "get all" response
                        iHelper = (straPackets.length - 4) * 2;
                    }


                    ScannerHandler.gLogger.putt("TruConnectScanner.parseResponse: iRespL=%d ActualL=%d [Actual2=%d] straPackets.length=%d\n" ,
                            m_iResponseDataLength ,
                                iActualDataLength,
                                iHelper,
                                straPackets.length);

                    if (iActualDataLength == m_iResponseDataLength  || iActualDataLength + iHelper == m_iResponseDataLength )
                    {
                        //success
                        bResult = true;
                        ScannerHandler.gLogger.putt("TruConnectScanner.all data received\n");
                        if (!isCurGenuine)
                            ScannerHandler.gLogger.putt("TruConnectScanner.parseData: %s\n", "Unlicensed SDM.");
                        else
                            ScannerHandler.gLogger.putt("TruConnectScanner.parseData: %s\n", strMessage);

                        String strOut = strMessage;

                        // Get-all passes the whole message on. Other commands pass only the data
                        // lines joined without CRLF, since split already removed it.
                        if (m_iLastCmdSent != CMD_GET_ALL)
                            strOut = strResponseDataActual.replace(CR_LF, "");

                        // bResult stays true even when the code is not success, so the buffer is
                        // still cleared before the session ends.
                        if (!processResponseCode(m_iResponseCode , strOut))
                        {
                            //Looks bad
                            strOut = String.format(Locale.US, "TruConnectScanner. response from command failed: %d\n", m_iResponseCode );
                            ScannerHandler.gLogger.putt(strOut);
                            showToast(strOut);
                            finishMode();
                        }
                    }
                }
                else
                {
                    //done, a success unless the code tells a failure
                    bResult = true;
                    // A non-success code with no data still counts as a complete reply, so the
                    // buffer is cleared, but the session ends.
                    if (m_iResponseCode != CODE_SUCCESS)
                    {
                        showToast(String.format(Locale.US, "TruConnectScanner. response from command failed: %d\n", m_iResponseCode ));
                        finishMode();
                    }
                }

            }
        }

        if (bResult)
        {
            //clean up
            m_strSavedData.clear();
        }

        return bResult;
    }

    @Override
    protected boolean processCommandResponse(ByteArrayBuffer arrData)
    {
        ScannerHandler.gLogger.putt("TruConnectScanner.processCommandResponse[LastCmdSent=%d]\n, ",  m_iLastCmdSent);
        super.processCommandResponse(arrData);

        boolean bResult = false;


        String str = new String(m_strSavedData.toByteArray());

        // The mode notification is handled before the command-mode parser, which would not find a
        // header line in it.
        if (str.startsWith(CHARACTERISTIC_TRUCONNECT_MODE_UUID))
        {
            //We received the mode configuration, but make sure we sent a command because mode change is notifying as well
            if ((m_iLastCmdSent == CMD_READ_MODE || m_iLastCmdSent == CMD_SET_CMD_MODE) && arrData.length() > 36)
            {
                // Offset 36 is the first byte after the 36-character UUID prefix and holds the
                // mode value. It is read only when the packet is longer than 36 bytes and a mode
                // command was last sent, because a mode change also notifies.
                byte iMode = arrData.toByteArray()[36];
                ScannerHandler.gLogger.putt("TruConnectScanner.TruConnectMode: %d\n", iMode);

                // A mode value outside 1 to 3 is ignored, but the buffer is still cleared.
                switch (iMode)
                {
                    case STREAM_MODE:
                    {
                        //switch the mode of SDM to COMMAND moxe
                        sendCommand(CMD_SET_CMD_MODE);
                        break;
                    }
                    // Resetting m_iLastCmdSent to 0 stops later mode notifications from being
                    // acted on.
                    case LOCAL_COMMAND_MODE:
                    {
                        //local command mode is not expected
                        showToast("BlueSnap device in wrong state: LOCAL_COMMAND_MODE");
                        finishMode();
                        this.m_iLastCmdSent  = 0;
                        break;
                    }

                    case REMOTE_COMMAND_MODE:
                    {
                        //We are in right track
                        configSession();
                        break;
                    }
                }
            }

            // Mode notifications are always consumed and reported as handled, whether or not a
            // mode byte was read.
            m_strSavedData.clear();

            bResult = true;
        }
        else
        {
            // Moving to the next command waits for a complete reply, so commands stay strictly one
            // at a time.
            bResult = processCmdModeResponse(str);

            if (bResult)
            {
                //prepare for the next command
                this.m_iLastCmdSent  = 0;

                int iCommand = getNextCommand();

                if (iCommand > -1)
                {
                    // Only CMD_RTS1_DISABLE is sent after a delay, of 200 ms, through the posting
                    // overload.
                    if (iCommand == CMD_RTS1_DISABLE)
                    {
                        //this command is sent with a delay
                        sendCommand(iCommand, 200);
                    }
                    else
                        sendCommand(iCommand);
                }
                //we are done here -  nothing to do left
                else
                {
                    // An empty queue ends the configuration session.
                    finishMode();
                }
            }
        }

        return bResult;
    }

    /**
     * Matches the get-all row of CMD_DATA without its trailing carriage return.
     */
    public final String prepareGetAllCmd()
    {
        return "get al";
    }

    /**
     * Always returns true. For get-all and the four RTS commands it resets m_iLastCmdSent to 0,
     * and get-all also passes its text on. Other commands leave m_iLastCmdSent unchanged here.
     */
    protected boolean processCommandResponseSuccsess( String str)
    {
        boolean bResult = true;

        ScannerHandler.gLogger.putt("Current command: %d\n", m_iLastCmdSent);

        switch (m_iLastCmdSent)
        {
            case CMD_GET_ALL:
            {
                m_iLastCmdSent  = 0;
                //handle success only when all data is received
                processGetAlResponse(str );
                break;
            }

            case CMD_RTS_ENABLE:
            {
                m_iLastCmdSent  = 0;
                break;
            }

            case CMD_RTS_DISABLE:
            {
                m_iLastCmdSent  = 0;
                break;
            }
            case CMD_RTS1_ENABLE:
            {
                m_iLastCmdSent  = 0;
                break;
            }
            case CMD_RTS1_DISABLE:
            {
                m_iLastCmdSent  = 0;
                break;
            }
        }

        return bResult;
    }

    /**
     * The text is logged only when isCurGenuine is set. Nothing else is done with it.
     */
    protected void processGetAlResponse(String str )
    {
        if (isCurGenuine)
            ScannerHandler.gLogger.putt("TruConnectScanner.processGetAlResponse: %s\n", str);
    }

    @Override
    public void releaseResource()
    {
        super.releaseResource();
    }

    /**
     * The first post runs on the main looper, so the no-argument Handler created inside it is
     * bound to the main thread. The delay therefore counts from when that post runs, and the
     * command is sent on the main thread.
     */
    void sendCommand(final int iCmd, final int iTimeout)
    {
        ScannerHandler.gLogger.putt("TruConnectScanner.sendCommand[%d] timeout: %d\n", iCmd, iTimeout);
        //post to the main looper, then send after the timeout
        new Handler(Looper.getMainLooper()).post(() -> {
            new Handler().postDelayed(() -> sendCommand(iCmd), iTimeout);
        });
    }


    @Override
    public void startConfig()
    {
        ScannerHandler.gLogger.putt("TruConnectScanner.startConfig\n");
        // The queue is cleared after the base class runs so the session starts empty. Reading the
        // mode is the first step, and its notification drives the rest through
        // processCommandResponse.
        super.startConfig();

        m_lstCommands.clear();

        //start from mode
        sendCommand(CMD_READ_MODE);
    }

    @Override
    protected void sendCommand(int iCmd )
    {
        ScannerHandler.gLogger.putt("TruConnectScanner.sendCommand[%d]\n", iCmd);

        super.sendCommand(iCmd);

        // The three mode commands go to SendMessage, whose second argument is 1 for command mode
        // and 0 for stream mode. All other ids send their CMD_DATA row as text.
        switch (iCmd)
        {
            case CMD_READ_MODE:
            {
                SendMessage(181, 0, null);
                break;
            }

            case CMD_SET_CMD_MODE:
            {
                //switch to command mode
                SendMessage(180, 1, null);
                break;
            }

            case CMD_SET_STREAM_MODE:
            {
                //switch to stream mode
                SendMessage(180, 0, null);
                // No reply is awaited for stream mode, so the command marker is cleared at once.
                m_iLastCmdSent  = 0;
                break;
            }

            // An id outside 0 to 15 would throw ArrayIndexOutOfBoundsException here.
            default:
                sendData(CMD_DATA[iCmd]);
        }

    }

    /**
     * isThereEcho searches for this text, which must stay equal to the enable-echo row of CMD_DATA
     * without its carriage return.
     */
    public final String prepareEnableEchoCmd()
    {
        return "set sy c e 1";
    }

    /**
     * Like the echo text, this must match the enable-header row of CMD_DATA for echo detection to
     * work.
     */
    public final String prepareEnableHeaderCmd()
    {
        return "set sy c h 1";
    }

}
