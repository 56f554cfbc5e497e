/*
 * Keeps a user's identity record for DbEnum.USER_IDENTITY, with each attribute as one text entry
 * under a "user_identity_" key in the inherited parameters map. The single-value setters and
 * getters store and return values unchanged. Email addresses and email types are arrays: each is
 * joined with a comma into one entry on write and split on the same comma on read. The join and
 * split methods must therefore stay in step through EMAIL_SEPARATOR.
 */
package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import java.util.Map;

public final class UserIdentityProfile extends Profile {
    /**
     * Used both to join and to split the lists, so an element that itself contains a comma comes
     * back as several elements.
     */
    private static final String EMAIL_SEPARATOR = ",";
    private static final String USER_IDENTITY_CRYPTO_HASH = "user_identity_crypto_hash";
    private static final String USER_IDENTITY_DISPLAY_NAME = "user_identity_display_name";
    private static final String USER_IDENTITY_DISTINGUISHED_NAME = "user_identity_distinguished_name";
    private static final String USER_IDENTITY_EMAIL_LIST = "user_identity_email_list";
    private static final String USER_IDENTITY_EMAIL_TYPE_LIST = "user_identity_email_type_list";
    private static final String USER_IDENTITY_ENTERPRISE_ECO_ID = "user_identity_enterprise_eco_id";
    private static final String USER_IDENTITY_EXTERNAL_ID = "user_identity_external_id";
    private static final String USER_IDENTITY_FIRST_NAME = "user_identity_first_name";
    private static final String USER_IDENTITY_INTERNAL_ID = "user_identity_internal_id";
    private static final String USER_IDENTITY_LAST_NAME = "user_identity_last_name";
    private static final String USER_IDENTITY_ORGANIZATION_ID = "user_identity_organization_id";
    private static final String USER_IDENTITY_PERIMETER_ID = "user_identity_perimeter";
    private static final String USER_IDENTITY_PIN = "user_identity_pin";
    private static final String USER_IDENTITY_TENANT_ID = "user_identity_tenant_id";

    public UserIdentityProfile(String name) {
        super(name, DbEnum.USER_IDENTITY);
    }

    public void setInternalId(String value) {
        this.parameters.put(USER_IDENTITY_INTERNAL_ID, value);
    }

    public String getInternalId() {
        return this.parameters.get(USER_IDENTITY_INTERNAL_ID);
    }

    public void setTenantId(String value) {
        this.parameters.put(USER_IDENTITY_TENANT_ID, value);
    }

    public void setOrganizationId(String value) {
        this.parameters.put(USER_IDENTITY_ORGANIZATION_ID, value);
    }

    public void setEnterpriseEcoId(String value) {
        this.parameters.put(USER_IDENTITY_ENTERPRISE_ECO_ID, value);
    }

    public void setExternalId(String value) {
        this.parameters.put(USER_IDENTITY_EXTERNAL_ID, value);
    }

    public void setPin(String value) {
        this.parameters.put(USER_IDENTITY_PIN, value);
    }

    public void setPerimeterId(String value) {
        this.parameters.put(USER_IDENTITY_PERIMETER_ID, value);
    }

    public void setFirstName(String value) {
        this.parameters.put(USER_IDENTITY_FIRST_NAME, value);
    }

    public void setLastName(String value) {
        this.parameters.put(USER_IDENTITY_LAST_NAME, value);
    }

    /**
     * Uses the literal key text rather than USER_IDENTITY_DISPLAY_NAME; the strings are equal, so
     * getDisplayName reads the same entry.
     */
    public void setDisplayName(String value) {
        this.parameters.put("user_identity_display_name", value);
    }

    public void setDistinguishedName(String value) {
        this.parameters.put(USER_IDENTITY_DISTINGUISHED_NAME, value);
    }

    public void setCryptoHash(String value) {
        this.parameters.put(USER_IDENTITY_CRYPTO_HASH, value);
    }

    public String getTenantId() {
        return this.parameters.get(USER_IDENTITY_TENANT_ID);
    }

    public String getOrganizationId() {
        return this.parameters.get(USER_IDENTITY_ORGANIZATION_ID);
    }

    public String getEnterpriseEcoId() {
        return this.parameters.get(USER_IDENTITY_ENTERPRISE_ECO_ID);
    }

    public String getExternalId() {
        return this.parameters.get(USER_IDENTITY_EXTERNAL_ID);
    }

    public String getPin() {
        return this.parameters.get(USER_IDENTITY_PIN);
    }

    public String getPerimeterId() {
        return this.parameters.get(USER_IDENTITY_PERIMETER_ID);
    }

    public String getFirstName() {
        return this.parameters.get(USER_IDENTITY_FIRST_NAME);
    }

    public String getLastName() {
        return this.parameters.get(USER_IDENTITY_LAST_NAME);
    }

    public String getDisplayName() {
        return this.parameters.get("user_identity_display_name");
    }

    public String getDistinguishedName() {
        return this.parameters.get(USER_IDENTITY_DISTINGUISHED_NAME);
    }

    public String getCryptoHash() {
        return this.parameters.get(USER_IDENTITY_CRYPTO_HASH);
    }

    /**
     * A null or empty array leaves any earlier list in place rather than clearing it; for example,
     * {"a", "b"} is stored as "a,b".
     */
    public void setEmails(String[] emails) {
        if (emails != null && emails.length > 0) {
            this.parameters.put(USER_IDENTITY_EMAIL_LIST, TextUtils.join(EMAIL_SEPARATOR, emails));
        }
    }

    /**
     * Returns null, not an empty array, when nothing is stored. String.split drops trailing empty
     * strings, so a stored "a," reads back as {"a"}, while "a,,b" keeps its empty middle element.
     */
    public String[] getEmails() {
        String value = this.parameters.get(USER_IDENTITY_EMAIL_LIST);
        if (!TextUtils.isEmpty(value)) {
            return value.split(EMAIL_SEPARATOR);
        }
        return null;
    }

    /**
     * Follows the same join rule as setEmails under a separate key; a null or empty array keeps
     * the previous value.
     */
    public void setEmailTypes(String[] emailTypes) {
        if (emailTypes != null && emailTypes.length > 0) {
            this.parameters.put(USER_IDENTITY_EMAIL_TYPE_LIST, TextUtils.join(EMAIL_SEPARATOR, emailTypes));
        }
    }

    /**
     * Follows the same null-when-missing and split rules as getEmails; each call builds a new
     * array, so editing it does not change the stored text.
     */
    public String[] getEmailTypes() {
        String value = this.parameters.get(USER_IDENTITY_EMAIL_TYPE_LIST);
        if (!TextUtils.isEmpty(value)) {
            return value.split(EMAIL_SEPARATOR);
        }
        return null;
    }

    /**
     * Package-private, so only this package can rebuild a stored profile; the given map becomes
     * the backing store itself, so later setters write into it.
     */
    UserIdentityProfile(int id, String name, String signature, Map<String, String> parameters) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }
}
