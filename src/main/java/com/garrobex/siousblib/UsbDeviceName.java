/*
 * Pairs each reader constant with the display string that toString returns;
 * getBaudRateByDeviceName compares attached device names against these strings.
 */
package com.garrobex.siousblib;

public enum UsbDeviceName {
    UNDEFINED("Undefined"),
    SCANFOB("Scanfob-Scanner"),
    RE40("Scanfob Ultra-RE40e"),
    NF4("idChamp NF4"),
    RS4("idChamp RS4"),
    RS3("idChamp RS3"),
    EUB4("idChamp-EUB4"),
    EUA("idChamp-EUA"),
    DX1("idChamp DX1"),
    NF2("idChamp NF2-5011"),
    OEM200("idChamp NF3"),
    RU5109("idChamp Ultra-5109"),
    RSA("idChamp Ultra-RSA"),
    RU5000("dChamp RU5000"),
    RU5202("dChamp RU5202"),
    RU5102("dChamp RU5102"),
    ICEKEY_UHF("ICEKEY UHF"),
    SCANFOB_UHF("Scanfob-UHF"),
    SCANFOB_HF("Scanfob-HF");

    private final String name_scanner;

    UsbDeviceName(String name_scanner) {
        this.name_scanner = name_scanner;
    }

    /**
     * Changing a string here changes which baud-rate group getBaudRateByDeviceName picks for that
     * reader.
     */
    public String toString() {
        return this.name_scanner;
    }
};
