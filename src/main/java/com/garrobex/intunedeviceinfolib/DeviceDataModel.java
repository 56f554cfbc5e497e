package com.garrobex.intunedeviceinfolib;

/**
 * Device Data class which has data model of DeviceData Object
 */
public class DeviceDataModel{
    /**
     * Fields stay null, or 0 for the status, until the response is mapped into them.
     */
    public String msalClientId;
    public String registeredDeviceId;
    public  int statusCode;
}
