package com.garrobex.ema.service.persistence;

import java.util.Map;

/**
 * A re-enrolment or destination copy of client data (proxy, misc, enrol, direct boot). The
 * DbEnum it is created for tells which copy it is.
 */
public class ClientDataProfile extends Profile {

    public ClientDataProfile(String name, DbEnum type) {
        super(name, type);
    }

    public ClientDataProfile(DbEnum type, int id, String name, String signature, Map<String, String> parameters) {
        this(name, type);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }
}
