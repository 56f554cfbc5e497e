/*
 * Adds a registration URL and a serial number to the base launch parameters. Both are set only
 * from this package through package-private setters and are read publicly.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class RegisterLaunchUrlParams extends LaunchUrlParams {
    private String registrationUrl;
    private String serialNumber;

    void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
