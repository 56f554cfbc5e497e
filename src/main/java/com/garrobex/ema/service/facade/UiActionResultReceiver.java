/*
 * Turns ResultReceiver codes into callbacks for an Activity held weakly in activityReference. A
 * result is dropped when the reference is unset, when the activity was collected, when it is
 * finishing, or when it is being recreated for a configuration change. Code 0 calls onSuccess, -1
 * calls onProgress and -2 calls onLockTaskChanged, and other codes go to onError. A null Handler
 * makes onReceiveResult run on the sending thread.
 */
package com.garrobex.ema.service.facade;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garrobex.emalib.util.ErrorCode;

import java.lang.ref.WeakReference;

@Deprecated
public abstract class UiActionResultReceiver extends ResultReceiver {
  protected WeakReference<Activity> activityReference;

  protected UiActionResultReceiver() {
    super(null);
  }

  protected void onLockTaskChanged(boolean enabled) {}

  protected abstract void onSuccess(Bundle resultData);

  protected void onProgress(String progressDescription) {}

  protected abstract void onError(ErrorCode errorCode, String errorDescription, String[] errorArguments);

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData) {
    if (activityReference != null) {
      Activity activity = activityReference.get();
      if (activity != null) {
        // A result that arrives during rotation is discarded, not queued, so the recreated
        // activity never receives it.
        if (!activity.isFinishing() && !activity.isChangingConfigurations()) {
          if (resultCode == 0) {
            onSuccess(resultData);
          } else if (resultCode == -1) {
            onProgress(resultData.getString("ProgressDescription"));
          } else if (resultCode == -2) {
            onLockTaskChanged(resultData.getBoolean("LockTaskEnabled"));
          } else {
            onError(ErrorCode.valueOfInt(resultCode), resultData.getString("EMAErrorDescription"), resultData.getStringArray("ErrorArguments"));
          }
        }
      }
    }
  }
}
