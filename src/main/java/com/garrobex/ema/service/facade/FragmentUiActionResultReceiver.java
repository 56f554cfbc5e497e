/*
 * Turns ResultReceiver codes into callbacks only while fragmentReference still yields a fragment.
 * If the reference is unset or the fragment has been collected, the result is dropped. Code 0
 * calls onSuccess and -1 calls onProgress. Every other code, including -2, goes to onError through
 * ErrorCode.valueOfInt. With a null Handler, results run on whichever thread delivers them.
 */
package com.garrobex.ema.service.facade;

import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.fragment.app.Fragment;

import com.garrobex.emalib.util.ErrorCode;

import java.lang.ref.WeakReference;

public abstract class FragmentUiActionResultReceiver extends ResultReceiver {
    /**
     * Subclasses must set this; while it is null every result is ignored.
     */
    protected WeakReference<Fragment> fragmentReference;

    protected FragmentUiActionResultReceiver() {
        super(null);
    }

    protected abstract void onSuccess(Bundle resultData);

    protected void onProgress(String progressDescription) {
    }

    protected abstract void onError(ErrorCode errorCode, String errorDescription, String[] errorArguments);

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (fragmentReference != null) {
            Fragment fragment = fragmentReference.get();
            if (fragment != null) {
                if (resultCode == 0) {
                    onSuccess(resultData);
                } else if (resultCode == -1) {
                    onProgress(resultData.getString("ProgressDescription"));
                } else {
                    // Unlike ActionResultReceiver, a lock-task code -2 is not special here and is
                    // reported as an error.
                    onError(ErrorCode.valueOfInt(resultCode), resultData.getString("EMAErrorDescription"), resultData.getStringArray("ErrorArguments"));
                }
            }
        }
    }
}
