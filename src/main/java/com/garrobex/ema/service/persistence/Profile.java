/*
 * Base class for a named, typed profile whose settings live in a string map of parameter names to
 * values. The map is filled from ConfigItem lists and turned into database rows of ProfileId, Name
 * and Value. valuesChanged and signatureChanged compare it with stored values to detect changes.
 */
package com.garrobex.ema.service.persistence;

import android.content.ContentValues;
import android.text.TextUtils;

import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.ConfigItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import logging.ReportLogger;

/**
 * Profile data class
 */

public abstract class Profile {

    private final ReportLogger logger = ReportLogger.getInstance();
    protected int id;
    protected String signature; // used to determine if the value is changed when comparing
    protected String name;
    protected DbEnum type;
    protected Map<String, String> parameters;

    protected UUID uuid;

    /**
     * Leaves parameters null until setParameters is called; hasParams, hasParamNameAndValue and
     * valuesChanged accept a null map.
     */
    protected Profile() {
    }

    protected Profile(DbEnum type) {
        this.type = type;
        this.parameters = new HashMap<>();
    }

    protected Profile(String name, DbEnum type) {
        this.name = name;
        this.type = type;
        this.parameters = new HashMap<>();
    }

    /**
     * False when the map is null, the name is absent or its value differs; a null value argument
     * never matches.
     */
    public boolean hasParamNameAndValue(String name, String value) {
        return parameters != null && parameters.get(name) != null && parameters.get(name).equals(value);
    }

    public void clearParams() {
        parameters.clear();
    }

    /**
     * Adds or overwrites this profile's parameters in the target and keeps the target's other
     * keys; id, name, type and signature are not copied.
     */
    public void copy(Profile target) {
        Set<String> keys = this.parameters.keySet();
        for (String key : keys) {
            target.parameters.put(key, this.parameters.get(key));
        }
    }

    public String getAccountType() {
        return null;
    }

    /**
     * Each row carries getProfileId, so the id should be set before rows are built; an empty map
     * yields an empty list.
     */
    public List<ContentValues> getContentValues() {
        List<ContentValues> result = new ArrayList<>();
        Set<String> keys = parameters.keySet();
        for (String key : keys) {
            ContentValues tmp = new ContentValues();
            tmp.put("ProfileId", getProfileId());
            tmp.put("Name", key);
            tmp.put("Value", parameters.get(key));
            result.add(tmp);
        }
        return result;
    }

    public Set<String> getKeySet() {
        return parameters.keySet();
    }

    protected Map<String, String> getParameters() {
        return parameters;
    }

    public int getProfileId() {
        return id;
    }

    public String getProfileName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public DbEnum getType() {
        return type;
    }

    public boolean hasParams() {
        return parameters != null && !parameters.isEmpty();
    }

    /**
     * Replaces all parameters; items whose id or value string is empty are dropped rather than
     * stored.
     */
    public void loadConfigItems(List<ConfigItem> configItems) {
        clearParams();
        for (ConfigItem configItem : configItems) {
            String itemId = configItem.getItemId();
            String value = BDMIUtils.getItemValueString(configItem);
            if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(value)) {
                parameters.put(itemId, value);
            }
        }
    }

    /**
     * The names check runs before clearParams, so an invalid list throws and leaves the current
     * parameters intact. Only items whose id is listed are kept, and the others are logged at
     * debug level.
     */
    public void loadConfigItems(List<ConfigItem> configItems, List<String> names) {
        if (names == null || names.isEmpty()) {
            throw new IllegalArgumentException("List of parameters to load must not be null or empty");
        }
        clearParams();
        for (ConfigItem configItem : configItems) {
            String itemId = configItem.getItemId();
            if (names.contains(itemId)) {
                String value = BDMIUtils.getItemValueString(configItem);
                if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(value)) {
                    parameters.put(itemId, value);
                }
            } else {
                logger.log(ReportLogger.debugLevel, getClass(), "Not loaded Item ID : " + itemId);
            }
        }
    }

    protected void setParameters(final Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setProfileId(int id) {
        this.id = id;
    }

    public void setProfileName(String name) {
        this.name = name;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Compares two profile signatures.
     *
     * @param  newSignature the signature to compare with
     * @return true if signatures changed
     */
    public boolean signatureChanged(String newSignature) {
        // Example: stored null and new null give false; stored "a" and new null give true; "a" and
        // "a" give false.
        if (this.signature == null && newSignature == null) {
            return false;
        } else if (this.signature == null || newSignature == null) {
            return true;
        }
        return !signature.equals(newSignature);
    }

    /**
     * Compares two profile maps of parameters.
     *
     * @param  newParams a map of parameters stored to compare
     * @return true if params maps are different
     */
    public boolean valuesChanged(final Map<String, String> newParams) {
        // Both null counts as unchanged and one null as changed. Otherwise Map.equals compares
        // every key and value, so {k=1} against {k=1} gives false.
        if (parameters == null || newParams == null) {
            return parameters != null || newParams != null;
        }
        return !parameters.equals(newParams);
    }

}
