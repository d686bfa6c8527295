/*
 * Drives an RFID reader that exchanges binary frames starting with the bytes 'C','T'. Outgoing
 * commands are fixed byte rows from CMD_DATA. Incoming bytes collect in m_strSavedData, and
 * processCommandResponse repeatedly cuts complete frames out of that buffer through
 * processStandardFrame. Each cut frame becomes a Frame, whose constructor checks the length and
 * checksum and then dispatches on the command byte; active-data frames yield tag IDs, and each one
 * is posted through postData. Once any frame passes its checksum, the next queued command is sent,
 * or config mode ends if none is returned.
 */
package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

public class CFRu5000Scanner extends Scanner {
    protected static final byte CMD_CONFIRM_ACTIVE_DATA = 1;
    protected static final byte CMD_READ_SYSTEM_PARAM   = 2;
    protected static final byte CMD_STOP_READ           = 3;
    protected static final byte CMD_START_READ          = 4;
    String          lastReceivedData;
    /**
     * Static, so one switch turns verbose frame logging on or off for every instance.
     */
    static boolean  bLogging = false;
    /**
     * Row 0 is empty so each CMD_ constant indexes its own row directly; sendCommand writes the
     * rows exactly as stored.
     */
    protected static final byte[][] CMD_DATA = {
            {},
            { (byte) 0x53, (byte) 0x57, (byte) 0x00, (byte) 0x03, (byte) 0xFF, (byte) 0x45, (byte) 0x0F },    // CMD_CONFIRM_ACTIVE_DATA
            { (byte) 0x53, (byte) 0x57, (byte) 0x00, (byte) 0x03, (byte) 0xFF, (byte) 0x10, (byte) 0x44 },  // CMD_READ_SYSTEM_PARAM
            { (byte) 0x53, (byte) 0x57, (byte) 0x00, (byte) 0x03, (byte) 0xFF, (byte) 0x40, (byte) 0x14 },  // CMD_STOP_READ
            { (byte) 0x53, (byte) 0x57, (byte) 0x00, (byte) 0x03, (byte) 0xFF, (byte) 0x41, (byte) 0x13 }   // CMD_START_READ
    };
//-----------------------------------------------------------------------------------------------------------------------------
    private static byte calculateChecksum(byte[] data, int len) {
        // The byte sum wraps modulo 256 and its two's complement is returned, so the summed bytes
        // plus this checksum add to 0 modulo 256; e.g. bytes 0x01, 0x02 sum to 0x03, ~0x03 + 1 =
        // 0xFD, and 0x03 + 0xFD = 0x100.
        byte checksum = 0;
        for (int i = 0; i < len; i++ ) {
            checksum += data[i];
        }
        return (byte) (~checksum + 1);
    }
//-----------------------------------------------------------------------------------------------------------------------------
    public static CFRu5000Scanner pCFRu5000Scanner = null;
//-----------------------------------------------------------------------------------------------------------------------------
    CFRu5000Scanner(String strAddress, String strName, ScannerCallbacks callbacks, int iDeviceID) {
        super(strAddress, strName, callbacks, iDeviceID);
        gLogger.putt("CFRu5000Scanner.CFRu5000Scanner\n");
        m_iScannerType = 106;
        // Each new instance replaces the static reference, which this class does not clear.
        pCFRu5000Scanner = this;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    public class Frame {
        int TagNumber;
        int Len, Adr, Cmd, Status, CheckSum;//CRC
        byte[] Data;
        String DevSN = "";
        TagRu5000[] tagList;
        String[] list_epc = null;
        boolean bFrameCorrect = false;
//-----------------------------------------------------------------------------------------------------------------------------
        Frame(byte[] frame) {
            // A Frame is parsed and acted on inside its constructor, so building one can show a
            // toast or fill the tag list as a side effect.
            if (frame != null && frame.length > 6) { // header runs up to the status byte at index 6
                // parse the header
                Len      = frame[3] & 0xff;
                // Address, command and status keep Java's signed byte value, so bytes from 0x80 up
                // read as negative; every case in processCommand is below 0x80.
                Adr      = frame[4];
                Cmd      = frame[5];
                Status   = frame[6];
                gLogger.putt("Packet(frame) length: %d(%d). Adr:%d Cmd:%d Status:%d\n", frame.length, Len, Adr, Cmd, Status);
                int l = Len + 4;

                if (l > frame.length) {
                    gLogger.putt("Received frame has length %d but expected %d\n", frame.length, Len);
                    return;
                }
                if (frame[0] != 'C' || frame[1] != 'T') {
                    gLogger.putt("Frame header is incorrect - ignore\n");
                    return;
                }

                // parse checksum
                CheckSum = frame[l - 1];
                // The received checksum and the computed one are both signed bytes widened the
                // same way, so the comparison is exact.
                byte crc = calculateChecksum(frame, l - 1);
                // bFrameCorrect starts false, so this just records whether the checksum matched.
                bFrameCorrect |= crc == CheckSum;
                // parse data
                if (Len >= 4 && bFrameCorrect) {// payload excludes adr, cmd, status and checksum
                    // With Len exactly 4, Data becomes an empty array rather than null; it stays
                    // null on a checksum mismatch or when Len is below 4.
                    Data = new byte[Len - 4];
                    System.arraycopy(frame, 7, Data, 0, Len - 4);
                }
                // log this
                if (bLogging) {
                    gLogger.putt("Received frame of command %02X\n", Cmd);
                    gLogger.putt("Reader address: %02X\n", Adr);
                    gLogger.putt("Frame length %d\n", Len);
                    gLogger.putt("Frame status %02X\n", Status);
                    gLogger.putt("Received CRC: %02X\n", CheckSum);
                    gLogger.putt("Calculated CRC: %02X\n", (int) crc);
                    gLogger.putt("Frame is correct: %B\n", bFrameCorrect);
                }
                if (bFrameCorrect) {
                    processCommand();
                } else {
                    gLogger.putt("Frame is incorrect - ignore\n");
                }
            }
        }
//-----------------------------------------------------------------------------------------------------------------------------
        void processCommand() {
            if( bLogging) gLogger.putt("processCommand: %d\n", Cmd);
            // Unknown commands are only logged; the frame still counts as correct for the caller.
            switch (Cmd) {
                case 0x45:
                    processActiveData();
                    break;
                case 0x40:
                    processStopRead();
                    break;
                case 0x10:
                    processSystemParam();
                    break;
                case 0x41:
                    processStartRead();
                    break;
                default:
                    gLogger.putt("processCommand:%d. UNKNOWN COMMAND\n", Cmd);
                    break;
            }
        }
//-----------------------------------------------------------------------------------------------------------------------------
        private void processActiveData() {
            gLogger.putt("processActiveData\n");
            if (Data != null) {
                // Payload layout: 7 serial-number bytes, one tag count, then for each tag a length
                // byte, type, antenna, the ID bytes and an RSSI byte.
                if (Data != null && Data.length >= 8) {
                    byte[] bDevSN = new byte[7];
                    int iOff = 0;
                    System.arraycopy(Data, iOff, bDevSN, 0, 7);
                    DevSN = RfidScanner.arrayToString(bDevSN, 7);
                    iOff += 7;

                    // Masked to 0..255 so that a count byte of 0x80 or more isn't negative when
                    // the arrays are sized.
                    int bTagNum = Data[iOff++] & 0xff;
                    TagNumber = bTagNum;

                    gLogger.putt("Detected %d TAG_ID packets [bDevSN=%s]\n", bTagNum, DevSN);

                    tagList = new TagRu5000[bTagNum];
                    list_epc = new String[bTagNum];
                    for (int i = 0; i < bTagNum; i++) {
                        // The entry is created before the bounds checks, so a tag cut short by a
                        // break keeps type, ant and rssi at -1 and an empty ID, while later slots
                        // and their list_epc entries stay null.
                        tagList[i] = new TagRu5000();
                        if (iOff >= Data.length) {
                            gLogger.putt("Wrong tag count:%d, iOff:%d  Data.length:%d\n", bTagNum, iOff, Data.length);
                            break;
                        }
                        final byte bTagLen = Data[iOff++];
                        // The two low bits of the length byte are cleared, so the ID length is a
                        // multiple of 4; e.g. 0x0E gives 12 ID bytes.
                        int tagLength = (bTagLen & 0xFC);
                        // The 3 extra bytes are type, antenna and RSSI, and all of them must fit
                        // along with the ID.
                        if (Data.length >= iOff + tagLength + 3) {
                            tagList[i].type = Data[iOff++];
                            tagList[i].ant = Data[iOff++];
                            byte[] bTag = new byte[tagLength];
                            System.arraycopy(Data, iOff, bTag, 0, tagLength);
                            iOff += tagLength;
                            tagList[i].sTagId = RfidScanner.arrayToString(bTag, tagLength);
                            list_epc[i] = tagList[i].sTagId;
                            tagList[i].rssi = Data[iOff++];
                            gLogger.putt("Tag[type:%d ant:%d rssi:%d]:%s\n", tagList[i].type, tagList[i].ant, tagList[i].rssi, tagList[i].sTagId);
                        } else {
                            gLogger.putt("Wrong TagLen:%d, iOff:%d  Data.length:%d\n", tagLength, iOff, Data.length);
                            break;
                        }
                    }
                } else {
                    gLogger.putt("No EPC packets detected\n");
                }
            }
        }
//-----------------------------------------------------------------------------------------------------------------------------
        private void processStopRead() {
            gLogger.putt("processStopRead\n");
        }
//-----------------------------------------------------------------------------------------------------------------------------
        private void processSystemParam() {
            gLogger.putt("processSystemParam\n");
            if (Data != null) {
                // Needs the software version, the hardware version and the 7 serial-number bytes,
                // 9 bytes in all.
                if (Data != null && Data.length >= 9) {
                    byte bSoft = Data[0];
                    byte bHard = Data[1];
                    int iOff = 2;
                    byte[] bDevSN = new byte[7];
                    System.arraycopy(Data, iOff, bDevSN, 0, 7);
                    DevSN = RfidScanner.arrayToString(bDevSN, 7);
                    // The versions are masked to 0..255 so %02X prints two hex digits rather than
                    // a sign-extended value.
                    showToast(String.format("Soft:%02X Hard:%02X DevSN:%s", bSoft & 0xff, bHard & 0xff, DevSN));

                    gLogger.putt("Detected %d TAG_ID packets [bDevSN=%s]\n", TagNumber, bDevSN);
                } else {
                    gLogger.putt("No SystemParam packets detected\n");
                }
            }
        }
//-----------------------------------------------------------------------------------------------------------------------------
        private void processStartRead(){
            gLogger.putt("processStartRead\n");
        }
//-----------------------------------------------------------------------------------------------------------------------------
        byte[] getData(){return Data;}
//-----------------------------------------------------------------------------------------------------------------------------
        public String[] getEpcList(){return list_epc;}
//-----------------------------------------------------------------------------------------------------------------------------
        public boolean isFrameCorrect(){return bFrameCorrect;}
//-----------------------------------------------------------------------------------------------------------------------------
    }
//-----------------------------------------------------------------------------------------------------------------------------
    public class TagRu5000{
        String          sTagId;
        int             type;
        int             ant;
        int             rssi;
        TagRu5000(){ type = ant = rssi = -1; sTagId = "";}
        TagRu5000(String _sTagId, int _type, int _ant, int _rssi){ sTagId = _sTagId; type = _type; ant = _ant; rssi = _rssi;}
    }


    //-----------------------------------------------------------------------------------------------------------------------------
    public int indOfHeader(byte[] data) {
        // Returns the offset of the first 'C','T' pair, or -1; a buffer of 2 bytes or fewer always
        // gives -1.
        if (data != null && data.length > 2) {
            for (int i = 0; i < data.length - 1; i++) {
                if (data[i] == (byte) 0x43 && data[i + 1] == (byte) 0x54)
                    return i;  //CT
            }
        }
        return -1;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    private boolean processStandardFrame() {
        if (bLogging) gLogger.putt("CFRu5000Scanner.processStandardFrame\n");
        boolean bRes        = false;
        int     iStartBytePos  = indOfHeader(m_strSavedData.toByteArray());
        // At least 7 bytes from the header must be buffered before the length byte is read;
        // otherwise false is returned and nothing is consumed, leaving the bytes for the next
        // call.
        if(iStartBytePos < 0 || m_strSavedData.length() < (iStartBytePos + 7 ) )
            return bRes;
        int len = (m_strSavedData.byteAt(iStartBytePos + 3) & 0xff) + 4;// length byte plus the four bytes before the address

        // An incomplete frame stays in the buffer untouched, so later data can complete it.
        if( (iStartBytePos + len) > m_strSavedData.length()){
            if (bLogging) gLogger.putt("CFRu5000Scanner.processStandardFrame len > m_strSavedData.length exit\n");
            return bRes;
        }

        byte[] frame = new byte[len];
        System.arraycopy(m_strSavedData.toByteArray(), iStartBytePos, frame, 0,len);

        // Everything up to the end of this frame is removed, including any bytes before the
        // header; e.g. 20 buffered bytes with the header at 2 and len 9 leave the last 9 bytes (20
        // - 11).
        if(m_strSavedData.length() > (iStartBytePos + len)){
            if (bLogging) gLogger.putt("CFRu5000Scanner.processStandardFrame remove frame from received data[%d] iStartBytePos[%d] len[%d] frame size: %d\n", m_strSavedData.length(), iStartBytePos, len - 4, frame.length);
            byte[] newdata = new byte[m_strSavedData.length() - (iStartBytePos + len)];
            System.arraycopy(m_strSavedData.toByteArray(), (iStartBytePos + len), newdata, 0, m_strSavedData.length() - (iStartBytePos + len));
            m_strSavedData.clear();
            m_strSavedData.append(newdata, 0, newdata.length);
            if (bLogging)  gLogger.putt("CFRu5000Scanner.processStandardFrame remove frame from received data. We leave[%d]:\n", newdata.length);
        }
        else
            m_strSavedData.clear();

        // The frame has already been cut out, so a frame with a bad checksum is dropped and the
        // next call moves on to later data.
        Frame fr = new Frame(frame);

        if (fr.isFrameCorrect()) {
            if (bLogging) gLogger.putt("CFRu5000Scanner.processStandardFrame frame correct!!!\n");
            if (fr.getData() != null) {
                if (bLogging) gLogger.putt("CFRu5000Scanner.processStandardFrame frame correct payload NOT null!!!\n");
                String[] epc_list = fr.getEpcList();
                if (epc_list != null) {
                    if( bLogging) gLogger.putt("CFRu5000Scanner.processStandardFrame frame correct epc_list NOT null!!! (epc_list.len=%d)\n", epc_list.length);
                    for(String eldoc_uid: epc_list) {
                        // Slots left null by a truncated tag list are skipped.
                        if( eldoc_uid == null) continue;
                        postData(eldoc_uid);
                    }
                }
            }
           // m_baTrueData is cleared only when a frame passes its checksum, and true is returned
           // even when the frame held no tags.
           m_baTrueData.clear();
           bRes = true;
        } else {
            gLogger.putt("CFRu5000Scanner.processStandardFrame frame not correct\n");
        }
        return bRes;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    @Override
    protected boolean parsePacket(ByteArrayBuffer dataOriginal){
        // The buffer given to parsePacket goes straight to processCommandResponse.
        gLogger.putt("CFRu5000Scanner.parsePacket\n");
        return  processCommandResponse(dataOriginal);
    }
//-----------------------------------------------------------------------------------------------------------------------------
    protected boolean processCommandResponse(ByteArrayBuffer strData){
        // bRes starts from the superclass result, so it may be true even if no frame is taken
        // here. Every whole frame received is taken, in order.
        boolean bRes = super.processCommandResponse(strData);
        gLogger.putt("CFRu5000Scanner.processCommandResponse. m_iLastCmdSent:%d\n", m_iLastCmdSent);

        // A read-system-param reply can end the mode through finishMode here, then falls through
        // to the general loop, which takes any frames still buffered.
        switch(m_iLastCmdSent){
            case CMD_READ_SYSTEM_PARAM:{
                if( processStandardFrame()) {
                    finishMode();
                    bRes = true;
                }
            }
            // the frames after it are taken below
            case CMD_STOP_READ:
            case CMD_START_READ:
            default:
                // left starts at -1 so at least one pass runs, and the loop stops when a pass
                // leaves the buffer length unchanged; e.g. with two whole frames and half of a
                // third, passes one and two each remove a frame, and pass three removes nothing
                // and ends the loop.
                for (int left = -1; left != m_strSavedData.length(); ) {
                    left = m_strSavedData.length();
                    if( processStandardFrame())
                        bRes = true;
                }
                break;
        }
        // The next step needs at least one checksum-correct frame; a getNextCommand result of -1
        // or less sends nothing and, in config mode, ends the mode instead.
        if(bRes){
            int iCmdToSend = getNextCommand();
            if(iCmdToSend > -1)
                sendCommand(iCmdToSend);
            else if(m_iMode == MODE_CONFIG)
                finishMode();
        }

        return bRes;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void sendCommand(int iCommand)
    {
        gLogger.putt("CFRu5000Scanner.sendCommand: %d\n", iCommand);
        // Read-param, stop and start go through super.sendCommand before their bytes are written;
        // confirm-active-data only records m_iLastCmdSent and writes its bytes, and any other
        // value sends nothing.
        switch (iCommand){
            case CMD_READ_SYSTEM_PARAM : {
                super.sendCommand(iCommand);
                sendData(CMD_DATA[CMD_READ_SYSTEM_PARAM]);
            }
            break;
            case CMD_STOP_READ:{
                super.sendCommand(iCommand);
                sendData(CMD_DATA[CMD_STOP_READ]);
            }
            break;
            case CMD_START_READ:{
                super.sendCommand(iCommand);
                sendData(CMD_DATA[CMD_START_READ]);
            }
            break;
            case CMD_CONFIRM_ACTIVE_DATA:{
                m_iLastCmdSent = iCommand;
                sendData(CMD_DATA[CMD_CONFIRM_ACTIVE_DATA]);
            }
            break;
            default:
                break;
        }
    }
//-----------------------------------------------------------------------------------------------------------------------------
    public void  showToastMessage(String sMsg){ showToast(sMsg);}
//-----------------------------------------------------------------------------------------------------------------------------
    public void           startConfig()
    {
        // finishMode runs right after super.startConfig returns, so config mode for this reader
        // ends at once.
        gLogger.putt("CFRu5000Scanner.startConfig\n");
        super.startConfig();
        finishMode();
    }
//-----------------------------------------------------------------------------------------------------------------------------
}
