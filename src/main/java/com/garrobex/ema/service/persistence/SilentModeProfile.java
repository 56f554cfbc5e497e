package com.garrobex.ema.service.persistence;

import java.util.Map;

/**
 * Silent mode state, stored under DbEnum.SILENT_MODE. Only its name and signature are kept.
 */
public class SilentModeProfile extends Profile {

    public SilentModeProfile(String name) {
        super(name, DbEnum.SILENT_MODE);
    }

    public SilentModeProfile(int id, String name, String signature, Map<String, String> parameters) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }
}
