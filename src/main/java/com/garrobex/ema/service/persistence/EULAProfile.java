/*
 * Stores end-user licence agreement state, a selected language index and an accepted flag, as text
 * in the inherited parameters map. Only the language index is copied to and from an Android
 * Bundle.
 */
package com.garrobex.ema.service.persistence;

import android.os.Bundle;

import java.util.Map;

public class EULAProfile extends Profile {
    public final static String LATEST_SELECTED_LANGUAGE_KEY = "latestSelectedLanguage";
    private final static String IS_ACCEPTED_KEY = "is_accepted";

    public EULAProfile(String name) {
        super(name, DbEnum.EULA);
    }

    public EULAProfile(int id, String name, String signature, Map<String, String> parameters) {
        this(name);
        super.id = id;
        super.signature = signature;
        // Assigns the caller's map by reference, after the name constructor has set the DbEnum
        // tag.
        super.parameters = parameters;
    }

    public int getLatestSelectedLanguage(){
        String latestSelectedLanguage = parameters.get(LATEST_SELECTED_LANGUAGE_KEY);
        // -1 means no language is stored; non-numeric stored text throws NumberFormatException.
        return latestSelectedLanguage != null ? Integer.parseInt(latestSelectedLanguage) : -1;
    }

    public void setLatestSelectedLanguage(int latestSelectedLanguage){
        parameters.put(LATEST_SELECTED_LANGUAGE_KEY, Integer.toString(latestSelectedLanguage));
    }

    public boolean getIsAccepted() {
        String boolString = parameters.get(IS_ACCEPTED_KEY);
        // A missing key, or any text other than "true", reads as false.
        return boolString != null && Boolean.parseBoolean(boolString);
    }

    public void setIsAccepted(boolean isAccepted) {
        parameters.put(IS_ACCEPTED_KEY, Boolean.toString(isAccepted));
    }

    /**
     * Set the profile properties from a bundle
     * @param properties The Property bundle
     */
    public void setBundle(Bundle properties) {
        // Bundle.getInt returns 0 for an absent key, so a bundle without the language stores 0
        // rather than the -1 the getter uses for nothing stored.
        setLatestSelectedLanguage(properties.getInt(LATEST_SELECTED_LANGUAGE_KEY));
    }

    /**
     * Get the profile properties as a bundle
     * @return The Property bundle
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        // The accepted flag is not included, so a bundle round trip leaves it out.
        bundle.putInt(LATEST_SELECTED_LANGUAGE_KEY, getLatestSelectedLanguage());
        return bundle;
    }
}
