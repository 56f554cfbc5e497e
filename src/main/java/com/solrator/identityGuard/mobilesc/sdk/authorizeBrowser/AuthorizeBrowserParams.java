/*
 * Carries the details of one browser authorization request as a mutable bean: computer name,
 * browser type, success flag, date, public key, browser ID, biometric-pin flag, login-screen flag
 * and session pin. Plain setters fill it, and setSessionPin also hands the pin to a
 * SmartCredential.
 */
package com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;

public class AuthorizeBrowserParams {

    //The browser computer name
    private String  computerName;

    //The type of browser
    private String  browserType;

    //Boolean value: true, success false failure value
    private boolean success;

    //Date in long format
    private long date;

    //Public key of the browser
    private String publicKey;

    //The computer browser ID number
    private int browserId;

    //Boolean value: true if the pin is biometric
    private boolean bioMetricPin;

    //Session pin, also handed to the credential
    private byte[] sessionPin;

    private boolean userOnLoginScreen;

    public String getBrowserType() {
        return browserType;
    }

    public void setBrowserType(String browserType) {
        this.browserType = browserType;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Reads and writes browserId under the name ID.
     */
    public int getID() {
        return browserId;
    }

    public void setID(int browserId) {
        this.browserId = browserId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getSessionPin() {
        return sessionPin;
    }

    /**
     * Rejects a null pin with IllegalArgumentException before anything changes; otherwise keeps
     * the given array itself, not a copy, so later changes to that array show through
     * getSessionPin.
     */
    public void setSessionPin(byte[] sessionPin, SmartCredential sc) {
        if (sessionPin == null) {
            throw new IllegalArgumentException("sessionPin cannot be null");
        }

        this.sessionPin = sessionPin;

        // Passes the pin to the credential as a hex string from SCUtils; a null sc throws
        // NullPointerException here, after the field has already been set.
        sc.setSessionPin(SCUtils.byteArrayToHexString(sessionPin));

    }

    public boolean isSuccessful() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isBioMetricPin() {
        return bioMetricPin;
    }

    public void setBioMetricPin(boolean bioMetricPin) {
        this.bioMetricPin = bioMetricPin;
    }

    public boolean isUserOnLoginScreen() {
        return userOnLoginScreen;
    }

    public void setUserOnLoginScreen(boolean userOnLoginScreen) {
        this.userOnLoginScreen = userOnLoginScreen;
    }
}
