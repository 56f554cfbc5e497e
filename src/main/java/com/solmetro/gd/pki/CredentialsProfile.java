package com.solmetro.gd.pki;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * A GD credentials profile (a certificate credential the GD runtime manages) and its state. The runtime
 * announces a change with an intent carrying the profile id and state name. Profiles are kept by the GD native
 * library, which this build does not hold, so the map of known profiles is empty.
 */
public class CredentialsProfile {

    /** Extra of a credential change intent holding the profile id. */
    public static final String EXTRA_ID = "com.solmetro.gd.pki.CREDENTIALS_PROFILE_ID";
    /** Extra of a credential change intent holding the State's name. */
    public static final String EXTRA_STATE = "com.solmetro.gd.pki.CREDENTIALS_PROFILE_STATE";

    public enum State {
        GDCredentialsProfileStateNone,
        GDCredentialsProfileStateImportDue,
        GDCredentialsProfileStateImportNow,
        GDCredentialsProfileStateDeleted
    }

    private State state;

    public State getState() {
        return state;
    }

    /**
     * Known profiles by id.
     */
    public static Map<String, CredentialsProfile> getMap() {
        return new HashMap<>();
    }

    public static String getId(Intent intent) {
        return intent.getStringExtra(EXTRA_ID);
    }

    public static State getState(Intent intent) {
        String state = intent.getStringExtra(EXTRA_STATE);
        return state == null ? State.GDCredentialsProfileStateNone : State.valueOf(state);
    }
}
