/*
 * Drives the RTS line of a BlueSnap module through TruConnect commands. configSession queues echo
 * and get-all, then sends header enable. processGetAlResponse scans the get-all reply and records
 * two index fields, and setRTSline checks both before it sends any RTS command. A pulse sends RTS
 * enable now, and a Timer thread sends RTS disable after the given milliseconds; stopTimerPulse
 * keeps at most one timer pending and also runs on release. startConfig resets both index fields,
 * so RTS control is refused until a new get-all reply contains both required settings.
 */
package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

import java.util.Timer;
import java.util.TimerTask;

public class BlueSnapRTSScanner extends TruConnectScanner {
    static final String rts_line_on = "RTS line ON";
    static final String rts_line_off = "RTS line OFF";
    static final String rts_gpio_exception = "Exception: BlueSnap BLE need GPIO-3 set as stdio";
    static final String rts_flow_exception = "Exception: BlueSnap BLE has flow control enabled, must be disabled to use RTS control";

    /**
     * Stays -1 until a get-all reply contains the flow-control-off text; the code only checks
     * whether it is -1, never the offset itself.
     */
    int uafIndex = -1;
    int gpio3Index = -1;
    /**
     * Both pulse fields are null when no pulse is pending; they are written from the caller's
     * thread and, through stopTimerPulse, from the timer thread.
     */
    TimerTask taskPulse = null;
    Timer timerPulse = null;

    BlueSnapRTSScanner(String strAddress, String strName, ScannerCallbacks callbacks, int iDeviceID) {
        super(strAddress, strName, callbacks, iDeviceID);
        m_iScannerType = 33;
        gLogger.putt("BlueSnapRTSScanner object created\n");
    }
//-----------------------------------------------------------------------------------------------------------------------------
    private void startTimerPulse(int pulse_in_ms){
        gLogger.putt("BlueSnapRTSScanner.starttimerPulse[%d]\n", pulse_in_ms);
        
        // A new pulse replaces any pending one, so the RTS-off is timed from this call, not from
        // an earlier pulse.
        stopTimerPulse();

        // drops the RTS line again once the pulse time has elapsed
        taskPulse = new TimerTask() {
            public void run() {
               stopTimerPulse();
               // Queued commands are dropped before the disable is sent, as setRTSline also does
               // before its own commands.
               m_lstCommands.clear();
               sendCommand(CMD_RTS_DISABLE);
            }
            
        };

        timerPulse = new Timer();
        // Although scheduled at a fixed rate, the task cancels its own timer on its first run, so
        // it fires once; e.g. 200 gives a single RTS-off about 200 ms after this call.
        timerPulse.scheduleAtFixedRate(taskPulse, pulse_in_ms, pulse_in_ms);
    }
//-----------------------------------------------------------------------------------------------------------------------------
    void configSession(){
        gLogger.putt("BlueSnapRTSScanner.startConfig\n");
        // Echo and get-all are queued after the clear, while header enable goes out at once, so
        // header enable is the first of the three to be sent.
        m_lstCommands.clear();
        super.putCommand(CMD_ENABLE_ECHO);
        super.putCommand(CMD_GET_ALL);
       sendCommand(CMD_ENABLE_HEADER);
    }
//-----------------------------------------------------------------------------------------------------------------------------
        public boolean processCommandResponseSuccsess(String strData) {
            // Always returns true; only the three RTS-related commands are handled, and each
            // resets m_iLastCmdSent to 0 so a later response is not matched to it again.
            boolean bRes = true;
            gLogger.putt("Current command: %d\n",m_iLastCmdSent);
            switch (m_iLastCmdSent){
                case CMD_GET_ALL:
                    m_iLastCmdSent = 0;
                    processGetAlResponse(strData);
                    break;
                case CMD_RTS_ENABLE:
                    m_iLastCmdSent = 0;
                    showToast(rts_line_on);
                    break;
                case CMD_RTS_DISABLE:
                    m_iLastCmdSent = 0;
                    showToast(rts_line_off);
                    break;
                default:
                    break;
            }
            return bRes;
        }
//-----------------------------------------------------------------------------------------------------------------------------
    public void processGetAlResponse(String strData) {
        if(isCurGenuine)
            gLogger.putt("BlueSnapRTSScanner.processGetAlResponse: %s\n", strData);

        // Each index is -1 when its text is missing; a missing setting shows a toast here and
        // later makes setRTSline return false.
        uafIndex    = strData.indexOf("ua f     : 0");
        gpio3Index  = strData.indexOf("#  3 stdio");
        if( uafIndex == -1)
            showToast(rts_flow_exception);
        if( gpio3Index == -1) 
            showToast(rts_gpio_exception);
    }
//-----------------------------------------------------------------------------------------------------------------------------
    public void releaseResource() {
        // The timer is cancelled first, so a pending pulse cannot send command 12 after release.
        stopTimerPulse();
        super.releaseResource();
    }
//-----------------------------------------------------------------------------------------------------------------------------
    boolean setRTSline(int state, int timeout){
        boolean bRes = true;
        gLogger.putt("BlueSnapRTSScanner.setRTSline [%d, %d]\n", state, timeout);

        // Returns false only for these two missing settings; an unknown state, or a pulse with
        // timeout 0 or less, sends nothing yet still returns true.
        if( uafIndex == -1){
            showToast(rts_flow_exception);
            return false;
        }
        if( gpio3Index == -1){
            showToast(rts_gpio_exception);
            return false;
        }
        m_lstCommands.clear();
        switch (state) {
            case CMD_RTS_ENABLE:
            case CMD_RTS_DISABLE:
               sendCommand(state);
                break;
            case CMD_RTS_PULSE:
                // With a non-positive timeout no enable is sent, so no enable goes out without a
                // scheduled disable.
                if( timeout > 0){
                    sendCommand(CMD_RTS_ENABLE);
                    startTimerPulse(timeout);
                }
                break;
             default:
                break;
        } 
        return bRes;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    public void           startConfig() 
    {
        gLogger.putt("BlueSnapRTSScanner.startConfig\n");
        // The flags are reset before the superclass starts the session, so flags from an earlier
        // session can't allow RTS commands.
        uafIndex = -1;
        gpio3Index = -1;
        super.startConfig();
    }
//-----------------------------------------------------------------------------------------------------------------------------
   protected void stopTimerPulse(){
        gLogger.putt("BlueSnapRTSScanner.stoptimerPulse\n");
        // Null-safe and repeatable; cancelling the Timer ends its background thread once any
        // running task finishes.
        if(taskPulse != null){
            taskPulse.cancel();
            taskPulse = null;
        }
        if (timerPulse != null){
            timerPulse.cancel();
            timerPulse = null;
        }
    }
//-----------------------------------------------------------------------------------------------------------------------------
}
