/*
 * Stores platform-level flags for DbEnum.PLATFORM_DATA in the inherited parameters map; its one
 * flag records whether a user certificate is installed, kept as the text "true" or "false".
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class PlatformDataProfile extends Profile {
    private static final String USER_CERTIFICATE_INSTALLED = "userCertificateInstalled";

    public PlatformDataProfile(String name) {
        super(name, DbEnum.PLATFORM_DATA);
    }

    public void setUserCertificateInstalled(boolean installed) {
        this.parameters.put(USER_CERTIFICATE_INSTALLED, String.valueOf(installed));
    }

    public boolean getUserCertificateInstalled() {
        String value = this.parameters.get(USER_CERTIFICATE_INSTALLED);
        // A missing entry, or any text other than "true" in any letter case, reads as false.
        return value != null && Boolean.parseBoolean(value);
    }

    public PlatformDataProfile(int id, String name, String signature, Map<String, String> parameters) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }
}
