package com.garrobex.ema.ui.activation;

import android.content.Intent;

/**
 * This class represents the current provisioning state.
 */
class ProvisioningState {

    private Intent intent; //Stores the intent used for the current state
    private final Step step; //keeps track of the current step's type

    /**
     * The VALIDATING state carries no intent, so getIntent returns null for it.
     */
    ProvisioningState() {
        this.step = Step.VALIDATING;
    }

    /**
     * The intent is the shared provisioningIntent, not a copy.
     */
    ProvisioningState(Step step, Intent intent) {
        this.step = step;
        this.intent = intent;
    }

    public Step getStep() {
        return step;
    }

    public Intent getIntent() {
        return intent;
    }

    //Enum for the different provisioning steps in the system
    enum Step {
        CREDENTIAL, PASSWORD, LICENSE, ACTIVATE, PAUSE, VALIDATING
    }
}
