package com.garrobex.ema.ui.bb2fa;

import android.os.Bundle;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Results of a 2fa authentication, delivered by {@link Bb2faAuthFragment} to the activity it is
 * attached to.
 */
public interface Bb2faCallback {

    void onSuccess(Bundle resultData);

    /**
     * Called each second while the authentication countdown runs.
     */
    void onTick(long millisUntilFinished);

    /**
     * Called when the countdown ends without a result.
     */
    void onTimeout();

    void notifyError(ErrorCode errorCode, String errorClass, String[] details);
}
