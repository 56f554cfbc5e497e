package com.garrobex.ema.service.persistence;

import java.util.Map;

/**
 * Certificate status entries, stored under the DbEnum type it is created for.
 */
public class CertificateStatusProfile extends Profile {

    public CertificateStatusProfile(String name, DbEnum type) {
        super(name, type);
    }

    public CertificateStatusProfile(int id, String name, String signature, Map<String, String> parameters, DbEnum type) {
        this(name, type);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }
}
