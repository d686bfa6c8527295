/*
 * Holds the SDM's shared constants: two parallel string tables for the BLE device types, filled
 * from DeviceType once when the class loads, and a version text that is public and not final, so
 * other code can set it.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import com.garrobex.serialdevicemanager.DeviceType;

/**
 * SDM constants: the BLE device types (display names and advertised-name prefixes, index = BLE
 * type) and the version text.
 */
public class ConstantsSdm {
    public static String VER_INFO = "";

    /**
     * Indexed by BLE type. BlE_DEVICE_NAME_READ below must keep the same order and length, so a
     * new type is added at the same index in both tables. Each entry here is the type's print
     * name, except the last, which is the same literal text in both tables. For example, index 18
     * holds BB2's print name here and BB2's constant name in the read table, because BB2 and QID
     * are taken by name() there rather than by getPrefix().
     */
    public static final String[] BlE_DEVICE_NAME = {
            DeviceType.SUH.getPrintName(),          // 0
            DeviceType.SNF.getPrintName(),          // 1
            DeviceType.SU2.getPrintName(),          // 2
            DeviceType.RS3.getPrintName(),          // 3
            DeviceType.DB9.getPrintName(),          // 4
            DeviceType.Scanfob.getPrintName(),      // 5
            DeviceType.EUA.getPrintName(),          // 6
            DeviceType.RS4.getPrintName(),          // 7
            DeviceType.idChamp1862.getPrintName(),  // 8
            DeviceType.GPS.getPrintName(),          // 9
            DeviceType.NF2.getPrintName(),          // 10
            DeviceType.DX1.getPrintName(),          // 11
            DeviceType.RSA.getPrintName(),          // 12
            DeviceType.RTS.getPrintName(),          // 13
            DeviceType.NF4.getPrintName(),          // 14
            DeviceType.PX20.getPrintName(),         // 15
            DeviceType.EUB4.getPrintName(),         // 16
            DeviceType.Wahoo.getPrintName(),        // 17
            DeviceType.BB2.getPrintName(),          // 18
            DeviceType.QID.getPrintName(),          // 19
            "PosiTector",                           // 20
    };

    /** Same order as BlE_DEVICE_NAME; a type without a prefix of its own uses its constant's name. */
    public static final String[] BlE_DEVICE_NAME_READ = {
            DeviceType.SUH.getPrefix(),
            DeviceType.SNF.getPrefix(),
            DeviceType.SU2.getPrefix(),
            DeviceType.RS3.getPrefix(),
            DeviceType.DB9.getPrefix(),
            DeviceType.Scanfob.getPrefix(),
            DeviceType.EUA.getPrefix(),
            DeviceType.RS4.getPrefix(),
            DeviceType.idChamp1862.getPrefix(),
            DeviceType.GPS.getPrefix(),
            DeviceType.NF2.getPrefix(),
            DeviceType.DX1.getPrefix(),
            DeviceType.RSA.getPrefix(),
            DeviceType.RTS.getPrefix(),
            DeviceType.NF4.getPrefix(),
            DeviceType.PX20.getPrefix(),
            DeviceType.EUB4.getPrefix(),
            DeviceType.Wahoo.getPrefix(),
            DeviceType.BB2.name(),
            DeviceType.QID.name(),
            "PosiTector",
    };
}
