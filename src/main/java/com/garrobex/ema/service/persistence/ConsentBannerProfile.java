/*
 * Stores consent banner messages keyed by lowercased locale, plus the default and in-use locale,
 * in a parameter map tagged DbEnum.CONSENT_BANNER.
 */
package com.garrobex.ema.service.persistence;

import java.util.Locale;
import java.util.Map;

public class ConsentBannerProfile extends Profile
{
    private static final String DEFAULT_LOCALE = "DEFAULT_LOCALE";
    private static final String LOCALE_IN_USE = "LOCALE_IN_USE";

    public ConsentBannerProfile(int id, String signature, String type, Map<String, String> parameters)
    {
        super(signature, DbEnum.CONSENT_BANNER);
        this.id = id;
        this.signature = type;
        this.parameters = parameters;
    }

    public ConsentBannerProfile(String signature)
    {
        super(signature, DbEnum.CONSENT_BANNER);
    }

    /**
     * Lowercases with Locale.ENGLISH, as setBannerMessage does, so "en_US" and "en_us" find the
     * same entry. A null key throws NullPointerException. Lowercased keys can never equal the two
     * uppercase locale keys.
     */
    public String getBannerMessage(String key)
    {
        return parameters.get(key.toLowerCase(Locale.ENGLISH));
    }

    public String getDefaultLocale()
    {
        return parameters.get(DEFAULT_LOCALE);
    }

    public String getLocaleInUse()
    {
        return parameters.get(LOCALE_IN_USE);
    }

    public void setBannerMessage(String locale, String value)
    {
        parameters.put(locale.toLowerCase(Locale.ENGLISH), value);
    }

    /**
     * Lowercased so the result can be passed straight to getBannerMessage; a null value throws
     * NullPointerException.
     */
    public void setDefaultLocale(String value)
    {
        parameters.put(DEFAULT_LOCALE, value.toLowerCase(Locale.ENGLISH));
    }

    public void setLocaleInUse(String value)
    {
        parameters.put(LOCALE_IN_USE, value.toLowerCase(Locale.ENGLISH));
    }
}
