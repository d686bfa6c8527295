/*
 * Keeps a private copy of the app's purchase identifiers and maps a scanner name to the purchase
 * identifier that unlocks that scanner. The constructor and loadPurchases both replace the stored
 * list and log its contents through SdmHandler.gLogger. getPurchaseTypeByScannerName does not read
 * the stored list; it decides from the scanner name alone.
 */
package com.garrobex.serialdevicemanager.billing;

import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Класс IapManager (компонент SDM) хранит список покупок приложения
 * и определяет тип покупки по имени сканера.
 */
public class IapManager {

    /**
     * Stays null until a non-null list is passed in; a later null argument to loadPurchases keeps
     * whatever list was stored before.
     */
    private List<String> purchases = null;

    public IapManager (List<String> purchases) {
    //Логирование
        String log = "IapManager";
        if (purchases != null) {
            // The ArrayList copy means later changes to the caller's list do not show up here. For
            // a list of two items the log is the header with [2], followed by each item on its own
            // line.
            this.purchases = new ArrayList<>(purchases);
            log = String.format(Locale.US, "IapManager.List of Purchases[%d]:\n", this.purchases.size());
            Iterator<String> iterator = this.purchases.iterator();
            while (iterator.hasNext()) {
                log += String.format("%s\n", iterator.next());
            }
        }
        SdmHandler.gLogger.putt(log);
    }

    public void loadPurchases (List<String> purchases) {
    //Логирование
        String log = "IapManager";
        // Uses the same copy-and-log steps as the constructor; a null argument leaves the stored
        // list in place and logs only the class name.
        if (purchases != null) {
            this.purchases = new ArrayList<>(purchases);
            log = String.format(Locale.US, "IapManager.List of Purchases[%d]\n", this.purchases.size());
            Iterator<String> iterator = this.purchases.iterator();
            while (iterator.hasNext()) {
                log += String.format("%s\n", iterator.next());
            }
        }
        SdmHandler.gLogger.putt(log);
    }

    public String getPurchaseTypeByScannerName(String sName) {
        String type = "";
        // The checks run in order and the first ScannerHandler test that matches decides the
        // result, so a name matching two tests gets the earlier one's identifier. Five device
        // kinds share one identifier; with no match, type keeps its initial value.
        if ( (ScannerHandler.isDevicePosiTector(sName))) {
            type = "smkp_enable_positector_6000";
        } else if (ScannerHandler.isDeviceEziWeighScale(sName)) {
            type = "smkp_s3_scale_head_support";
        } else if (ScannerHandler.isDeviceU1862(sName)) {
            type = "smkp_more_supported_scanners_1";
        } else if (ScannerHandler.isDeviceDISTO(sName)) {
            type = "smkp_more_supported_scanners_1";
        } else if (ScannerHandler.isDeviceUhf1128(sName)) {
            type = "smkp_more_supported_scanners_1";
        } else if (ScannerHandler.isDeviceUhf1153(sName)) {
            type = "smkp_more_supported_scanners_1";
        } else if (ScannerHandler.isDeviceUndefined(sName)) {
            type = "smkp_more_supported_scanners_1";
        }
        SdmHandler.gLogger.putt("SdmHandler.IapManager.getPurchaseTypeByScannerName:%s\n", type);
        return type;
    }
}
