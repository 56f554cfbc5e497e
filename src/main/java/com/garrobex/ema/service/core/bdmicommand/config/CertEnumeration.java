package com.garrobex.ema.service.core.bdmicommand.config;

import com.garrobex.emalib.util.CertType;

import java.util.Locale;

/**
 * Certificate type named by the server in a certificate or credential ("CA" or "USER"), with the
 * kind of store entry it becomes.
 */
public enum CertEnumeration {
    CA(CertType.CA),
    USER(CertType.USER);

    private final CertType certType;

    CertEnumeration(CertType certType) {
        this.certType = certType;
    }

    public CertType getCertType() {
        return certType;
    }

    /**
     * Case is ignored; a type the client does not know throws IllegalArgumentException.
     */
    public static CertEnumeration valueOfType(String type) {
        return valueOf(type.toUpperCase(Locale.ROOT));
    }
}
