/*
 * Checks two name-driven lookups with tables of cases: which purchase IapManager requires for a
 * scanner name, and the six abilities DeviceAbilityChecker grants a model name.
 */
package com.garrobex.serialdevicemanager.billing;

import static org.junit.Assert.assertEquals;

import com.garrobex.serialdevicemanager.utilssio.DeviceAbilityChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IapManagerTest {

    @Test
    public void purchaseTypeByScannerName() {
        IapManager iap = new IapManager(Arrays.asList("smkp_enable_positector_6000", "smkp_s3_scale_head_support"));
        String pos = "smkp_enable_positector_6000", more = "smkp_more_supported_scanners_1";
        // Each pair is a scanner name and its expected product id; an empty id means no purchase
        // is needed, which also holds for a null name.
        String[][] cases = {{"PosiTector 6000 FNS", pos}, {"WiEx-0042", pos}, {"S3 EziWeigh7", "smkp_s3_scale_head_support"},
                {"idChamp-1862 #7", more}, {"DISTO D2 1234", more}, {"idChamp 1153", more}, {"Undefined", more},
                {"SUH0123", ""}, {"Undefined scanner", ""}, {null, ""}};   // the last three need no purchase
        // The scanner name is the assertion message, so a failure names its case.
        for (String[] c : cases) assertEquals(c[0], c[1], iap.getPurchaseTypeByScannerName(c[0]));
    }

    @Test
    public void abilitiesByModelName() {
        // read UD, write UD, write EPC, write AFI, write NDEF, write NDX
        String[][] cases = {{"Scanfob-UHF 0815", "111010"}, {"idChamp-DX1 22", "110001"}, {"NF4-3301", "010110"},
                {"Scanfob qID", "001000"}, {"RTS-1200", "000000"}};
        for (String[] c : cases) {
            String m = c[0];
            boolean[] b = {DeviceAbilityChecker.isDeviceCanReadUD(m), DeviceAbilityChecker.isDeviceCanWriteUD(m),
                    DeviceAbilityChecker.isDeviceCanWritEPC(m), DeviceAbilityChecker.isDeviceCanWritAFI(m),
                    DeviceAbilityChecker.isDeviceCanWriteNDEF(m), DeviceAbilityChecker.isDeviceCanWriteNDX(m)};
            StringBuilder got = new StringBuilder();
            // The six flags become a string in the order listed above. For example, Scanfob-UHF
            // 0815 giving 111010 means it reads and writes UD and writes EPC and NDEF, but not AFI
            // or NDX.
            for (boolean x : b) got.append(x ? '1' : '0');
            assertEquals(m, c[1], got.toString());
        }
    }
}
