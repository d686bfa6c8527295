/*
 * Enumerates the supported reader models; each constant carries a prefix string, a printable
 * product name in printName and a four-element Int array in bleMd5InitValues.
 */
package com.garrobex.serialdevicemanager

enum class DeviceType(val prefix: String, name: String, val printName: String, val bleMd5InitValues: IntArray ) {
    /**
     * intArrayOf builds a new array for every constant, so SNF, SUH and SU2 hold equal but
     * separate arrays, and changing one's contents leaves the others as they are.
     */
    SNF("SNF", "SNF", "Scanfob® NFC-BB2-LE", intArrayOf(620317364, 523593879, 22939891, 1075200687) ),
    SUH("SUH", "SUH", "Scanfob® Ultra-BB2-LE", intArrayOf(620317364, 523593879, 22939891, 1075200687) ),
    SU2("SU2", "SU2", "Scanfob® Ultra-RE40e", intArrayOf(620317364, 523593879, 22939891, 1075200687) ),

    /**
     * QID through idChamp1153, and also Scanfob2006SPP, have an empty prefix, so a prefix lookup
     * cannot tell these constants apart.
     */
    QID("", "", "Scanfob® qid (aka qID-mini)", intArrayOf(0, 0, 0, 0) ),
    BB2("", "", "Scanfob® BB2 HF/Ni/UHF/Ui", intArrayOf(0, 0, 0, 0) ),

    Scanfob4000i("", "", "Scanfob® 4000", intArrayOf(0, 0, 0, 0) ),
    Scanfob2002i("", "", "Scanfob® 2002i", intArrayOf(0, 0, 0, 0) ),
    CS3070("", "", "Scanfob® CS3070", intArrayOf(0, 0, 0, 0)),
    Scanfob3003i("", "", "Scanfob® 3002i (OPN-3002i)", intArrayOf(0, 0, 0, 0)),

    idChamp1128("", "", "idChamp® 1128", intArrayOf(0, 0, 0, 0)),
    idChamp1153("", "", "idChamp® 1153", intArrayOf(0, 0, 0, 0)),

    idChamp1862("idC-1862", "idChamp-1862", "idChamp® 1862", intArrayOf(1496567937, 1000446758, -1027239384, -710079508) ),

    RS4(     "RS4",    "idChamp-RS4",      "idChamp RS4-LE", intArrayOf(1341138235, 1452103713, -365774502, -1642760538) ),
    Scanfob2006SPP( "", "", "Scanfob® 2006-SPP", intArrayOf(0, 0, 0, 0) ),

    RS3(     "RS3",    "RS3",      "idChamp RS3-LE",
        intArrayOf(1680863909, 406664782, 806899646, -1189933755)),

    DB9(     "DB9",    "DB9",      "BlueSnap caBLE DB9", intArrayOf(272118493, 541872175, 708049165, 409159576) ),

    /**
     * Wahoo reuses the DB9 prefix, so prefix is not a unique key, and any code that maps a prefix
     * back to a constant must choose between the two.
     */
    Wahoo(     "DB9",    "AMS",      "Wahoo", intArrayOf(0, 0, 0, 0) ),

    Scanfob("Scanfob", "Scanfob", "Scanfob® 2006-LE", intArrayOf(0, 0, 0, 0) ),
    EUA(     "EUA",   "EUA",     "idChamp-EUA", intArrayOf(1341138235, 1452103713, -365774502, -1642760538) ),
    GPS(     "GPS",    "GPS",      "BlueSnap GPS", intArrayOf(272118493, 541872175, 708049165, 409159576) ),



    NF2(     "NF2",    "NF2",       "idChamp NF2", intArrayOf(1238260534, 2109426120, -1332081491, -1116757708) ),
    DX1(     "DX1",    "idChamp-DX1",    "idChamp DX1",intArrayOf(1290883071, 1314275675, -2032353076, -2073556034) ),

    RSA(     "RSA",    "RSA",      "idChamp Ultra-RSA", intArrayOf(272118493, 541872175, 708049165, 409159576) ),
    RTS(     "RTS",    "RTS",      "BlueSnap BLE RTS", intArrayOf(272118493, 541872175, 708049165, 409159576) ),

    /**
     * The prefix here is EUB, not EUB4, so the prefix does not always match the constant name;
     * matches against device strings should use prefix.
     */
    EUB4(     "EUB",    "EUB4",      "idChamp-EUB4", intArrayOf(1703153246, 253139560, 1730342837, -1546095832)),

    NF4(    "NF4",   "idChamp-NF4",      "idChamp NF4",intArrayOf(-2106072943, 225771925, -1270318730, 383816109) ),

    PX20(     "PX20",    "PX20",      "idChamp PX-20",intArrayOf(-235805976, -807253801, -1170101978, 393457704));

    companion object
}
