/*
 * Turns result codes sent through a ResultReceiver into typed callbacks, delivered on the main
 * looper's Handler. Code 0 calls onSuccess, -1 calls onProgress and -2 calls onLockTaskChanged.
 * Any other code is mapped by ErrorCode.valueOfInt and sent to onError. Subclasses must implement
 * onSuccess and onError, while the progress and lock-task hooks do nothing by default.
 */
package com.garrobex.ema.service.facade;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.garrobex.emalib.util.ErrorCode;

import java.util.Objects;

public abstract class ActionResultReceiver extends ResultReceiver {

    public ActionResultReceiver() {
        super(new Handler(Looper.getMainLooper()));
    }

    protected void onLockTaskChanged(boolean enabled) {
    }

    protected abstract void onSuccess(Bundle resultData);

    protected void onProgress(String progressDescription) {
    }

    protected abstract void onError(ErrorCode errorCode, String errorDescription, String[] errorArguments);

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultData != null) {
            // The class loader is set before any read so that Parcelable values inside the Bundle
            // can be unmarshalled with this app's classes.
            resultData.setClassLoader(getClass().getClassLoader());
        }
        if (resultCode == 0) {
            onSuccess(resultData);
        } else if (resultCode == -1) {
            onProgress(resultData.getString("ProgressDescription"));
        } else if (resultCode == -2) {
            // requireNonNull makes a null Bundle fail here with NullPointerException; the -1
            // branch also dereferences resultData.
            onLockTaskChanged(Objects.requireNonNull(resultData).getBoolean("LockTaskEnabled"));
        } else {
            onError(ErrorCode.valueOfInt(resultCode), Objects.requireNonNull(resultData).getString("EMAErrorDescription"), resultData.getStringArray("ErrorArguments"));
        }
    }
}
