package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * The "EUB4reboot" session of an EUB4 soft reset: once the header is enabled, GPIO 1 is pulsed
 * ("gse 1 1", then "gse 1 0" 200 ms later), each reply checked as the other commands' are.
 */
public class EUB4RebootScanner extends TruConnectScanner {
    static final String SESSION_NAME = "EUB4reboot";

    EUB4RebootScanner(String strAddress, String strName, ScannerCallbacks callbacks, int iDeviceID) {
        super(strAddress, strName, callbacks, iDeviceID);
        gLogger.putt("EUB4RebootScanner object created\n");
    }
//-----------------------------------------------------------------------------------------------------------------------------
    @Override
    void configSession() {
        gLogger.putt("EUB4RebootScanner.startConfig\n");
        m_lstCommands.clear();
        putCommand(CMD_RTS1_ENABLE);
        putCommand(CMD_RTS1_DISABLE);
        sendCommand(CMD_ENABLE_HEADER);
    }
}
