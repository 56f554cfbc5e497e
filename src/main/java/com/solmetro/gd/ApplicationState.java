package com.solmetro.gd;

import android.content.Context;
import android.content.Intent;

/**
 * Activation state of the GD application and the parameters of a programmatic activation. The runtime
 * broadcasts state changes as "com.solmetro.gd.ACTIVATION" intents carrying the state's name and a description.
 */
public class ApplicationState {

    /** Extra of an activation intent holding the ActivationState's name. */
    public static final String EXTRA_ACTIVATION_STATE = "com.solmetro.gd.ACTIVATION_STATE";
    /** Extra of an activation intent holding the description of the state. */
    public static final String EXTRA_ACTIVATION_STATE_DESCRIPTION = "com.solmetro.gd.ACTIVATION_STATE_DESCRIPTION";

    public enum ActivationState {
        ENotActivated,
        EActivationInProgress,
        EActivatingForegroundRequired,
        EActivated
    }

    /**
     * Keys of the Bundle given to GDAndroid's programmatic init.
     */
    public enum ActivationParameter {
        UserIdentifier,
        AccessKey,
        NOCAddress,
        EnrollmentAddress,
        ShowUserInterface
    }

    /**
     * State of this application: activated only when the GD runtime says so (GDAndroid.isActivated).
     */
    public ActivationState getActivationState(Context context) {
        return GDAndroid.getInstance().isActivated(context) ? ActivationState.EActivated : ActivationState.ENotActivated;
    }

    /**
     * State carried by an activation intent; ENotActivated when the intent names none.
     */
    public static ActivationState getActivationState(Intent intent) {
        String name = intent.getStringExtra(EXTRA_ACTIVATION_STATE);
        return name == null ? ActivationState.ENotActivated : ActivationState.valueOf(name);
    }

    public static String getActivationStateDescription(Intent intent) {
        return intent.getStringExtra(EXTRA_ACTIVATION_STATE_DESCRIPTION);
    }
}
