/*
 * Holds an organization's descriptive and contact details as text entries in the inherited
 * parameters map, passing DbEnum.ORGANIZATION_INFO to Profile. Most getter and setter pairs read
 * and write one fixed key, so a value written through a setter comes back unchanged from the
 * matching getter. The locale and support-message entries work differently: their keys are built
 * from a caller-supplied prefix, so one profile can hold several independent sets. For those
 * entries, locale values and message-type names are lower-cased with Locale.ENGLISH.
 */
package com.garrobex.ema.service.persistence;

import java.util.Locale;
import java.util.Map;

public class OrganizationInfoProfile extends Profile {
    /**
     * These are map keys: most are used as literal keys in parameters, while DEFAULT_LOCALE and
     * LOCALE_IN_USE are suffixes appended to a caller's prefix.
     */
    private static final String ADDRESS_KEY = "Address";
    private static final String CITY_KEY = "City";
    private static final String CONTACT_EMAIL_KEY = "ContactEmail";
    private static final String CONTACT_NAME_KEY = "ContactName";
    private static final String CONTACT_PHONE_KEY = "ContactPhone";
    private static final String COUNTRY_KEY = "Country";
    private static final String DEFAULT_LOCALE = "DefaultLocale";
    private static final String EXTERNAL_TENANT_ID_KEY = "ExternalTenantId";
    private static final String ID_KEY = "Id";
    private static final String INFO_KEY = "Info";
    private static final String LOCALE_IN_USE = "LocaleInUse";
    /**
     * Message-type names for setSupportMessage and getSupportMessage; they are lower-cased before
     * use, so LONG_MESSAGE addresses the key prefix + "long".
     */
    public static final String LONG_MESSAGE = "LONG";
    private static final String ORGANIZATION_NAME_KEY = "OrganizationName";
    private static final String ORGANIZATION_UNIT_KEY = "OrganizationUnit";
    public static final String SHORT_MESSAGE = "SHORT";
    private static final String STATE_KEY = "State";

    public OrganizationInfoProfile(String name) {
        super(name, DbEnum.ORGANIZATION_INFO);
    }

    public String getOrganizationName() {
        return this.parameters.get(ORGANIZATION_NAME_KEY);
    }

    public void setOrganizationName(String value) {
        this.parameters.put(ORGANIZATION_NAME_KEY, value);
    }

    public void setOrganizationUnit(String value) {
        this.parameters.put(ORGANIZATION_UNIT_KEY, value);
    }

    public String getAddress() {
        return this.parameters.get(ADDRESS_KEY);
    }

    public void setAddress(String value) {
        this.parameters.put(ADDRESS_KEY, value);
    }

    public String getCity() {
        return this.parameters.get(CITY_KEY);
    }

    public void setCity(String value) {
        this.parameters.put(CITY_KEY, value);
    }

    public String getState() {
        return this.parameters.get(STATE_KEY);
    }

    public void setState(String value) {
        this.parameters.put(STATE_KEY, value);
    }

    public String getCountry() {
        return this.parameters.get(COUNTRY_KEY);
    }

    public void setCountry(String value) {
        this.parameters.put(COUNTRY_KEY, value);
    }

    public String getInfo() {
        return this.parameters.get(INFO_KEY);
    }

    public void setInfo(String value) {
        this.parameters.put(INFO_KEY, value);
    }

    public String getContactPhone() {
        return this.parameters.get(CONTACT_PHONE_KEY);
    }

    public void setContactPhone(String value) {
        this.parameters.put(CONTACT_PHONE_KEY, value);
    }

    public String getContactEmail() {
        return this.parameters.get(CONTACT_EMAIL_KEY);
    }

    public void setContactEmail(String value) {
        this.parameters.put(CONTACT_EMAIL_KEY, value);
    }

    public void setContactName(String value) {
        this.parameters.put(CONTACT_NAME_KEY, value);
    }

    /**
     * Looks up prefix + "DefaultLocale"; for example, prefix "app." reads "app.DefaultLocale", and
     * the result is null when nothing was stored under that prefix.
     */
    public String getDefaultLocale(String prefix) {
        return this.parameters.get(prefix + DEFAULT_LOCALE);
    }

    public void setDefaultLocale(String prefix, String locale) {
        // Locale.ENGLISH keeps the lower-casing independent of the device's default locale; a null
        // locale throws NullPointerException here, unlike setLocaleInUse.
        this.parameters.put(prefix + DEFAULT_LOCALE, locale.toLowerCase(Locale.ENGLISH));
    }

    public void setExternalTenantId(String value) {
        this.parameters.put(EXTERNAL_TENANT_ID_KEY, value);
    }

    public String getExternalTenantId() {
        return this.parameters.get(EXTERNAL_TENANT_ID_KEY);
    }

    public void setId(String value) {
        this.parameters.put(ID_KEY, value);
    }

    public String getId() {
        return this.parameters.get(ID_KEY);
    }

    /**
     * No case conversion on read: values written through setLocaleInUse come back lower-case, but
     * a map passed to the four-argument constructor is returned as given.
     */
    public String getLocaleInUse(String prefix) {
        return this.parameters.get(prefix + LOCALE_IN_USE);
    }

    /**
     * Lower-cased the same way as setDefaultLocale. A null locale clears it.
     */
    public void setLocaleInUse(String prefix, String locale) {
        this.parameters.put(prefix + LOCALE_IN_USE, locale != null ? locale.toLowerCase(Locale.ENGLISH) : null);
    }

    // The key is the prefix followed by the lower-cased message type.
    public void setSupportMessage(String prefix, String messageType, String message) {
        this.parameters.put(prefix + messageType.toLowerCase(Locale.ENGLISH), message);
    }

    /**
     * Lower-cases messageType exactly as the setter does, so "LONG", "Long" and "long" all reach
     * the same entry; for example, prefix "s." with LONG_MESSAGE reads "s.long".
     */
    public String getSupportMessage(String prefix, String messageType) {
        return this.parameters.get(prefix + messageType.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Rebuilds a profile from stored data: this(name) sets the DbEnum type first, then id,
     * signature and the caller's map itself replace the defaults, so later setter calls write into
     * that same map object.
     */
    public OrganizationInfoProfile(int id, String name, String signature, Map<String, String> parameters) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }
}
