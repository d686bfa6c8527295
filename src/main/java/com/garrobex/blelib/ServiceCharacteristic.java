package com.garrobex.blelib;

/**
 * One discovered GATT characteristic: its service, its UUID (lowercase full form) and its properties.
 */
public class ServiceCharacteristic {
    private final String serviceUuid;
    private final String characteristicUuid;
    private final int properties;

    ServiceCharacteristic(String serviceUuid, String characteristicUuid, int properties) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.properties = properties;
    }

    public String getServiceUuid() { return serviceUuid; }
    public String getCharacteristicUuid() { return characteristicUuid; }
    public int getProperties() { return properties; }
}
