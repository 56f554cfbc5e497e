/*
 * Chooses extra error-dialog strings as a pair: the first is a general message and the second is
 * application-details text, and either may be null. The public method reads the current
 * attestation type and last error code from GDAttestationAPI, then hands off to a Play Integrity
 * or a SafetyNet branch. Both branches act only on error code 24. When Play Services is
 * unavailable, they set only the details text and log a debug line.
 */
package com.solmetro.gd.ndkproxy.ui;

import android.util.Pair;

import com.garrobex.attestation.AttestationType;
import com.garrobex.attestation.playServices.AttestationPlayServicesCheck;
import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.attestationApi.GDAttestationAPI;
import com.solmetro.gd.ndkproxy.ui.data.dialog.AdditionalErrorMessageCreator;

class AlertDialogHelper implements AdditionalErrorMessageCreator {
  @Override
  public Pair<String, String> additionalErrorMessageKeys(int errorCode) {
    // Both values are read on every call rather than cached, so they reflect the latest
    // attestation attempt.
    int mAttestationType = GDAttestationAPI.getAttestationType();
    int mLastErrorCode = GDAttestationAPI.getLastErrorCode();
    // Any type other than Play Integrity, including unknown values, goes to the SafetyNet branch.
    if (mAttestationType == AttestationType.PLAY_INTEGRITY.ordinal()) {
      return getAdditionalErrorMessageForPlayIntegrity(errorCode, mLastErrorCode);
    } else {
      return getAdditionalErrorMessageForSafetyNet(errorCode);
    }
  }

  private Pair<String, String> getAdditionalErrorMessageForSafetyNet(int errorCode) {
    String generalMessage = null;
    String appDetailsMessage = null;
    // Any other error code falls through and returns a pair of two nulls.
    if (24 == errorCode) {
      boolean playServicesAvailable =
          AttestationPlayServicesCheck.getInstance()
              .isPlayServicesAvailable(GTBaseContext.getInstance().getApplicationContext());
      if (!playServicesAvailable) {
        generalMessage = null;
        appDetailsMessage = "WF Application update required details";
        GDLog.DBGPRINTF(
            12, "snvf psa: " + playServicesAvailable + "\n");
      } else {
        generalMessage = "SafetyNet validation failed error message";
        appDetailsMessage = null;
      }
    }
    // At most one side of the pair is non-null.
    return new Pair<>(generalMessage, appDetailsMessage);
  }

  private Pair<String, String> getAdditionalErrorMessageForPlayIntegrity(
      int errorCode, int lastError) {
    String generalMessage = null;
    String appDetailsMessage = null;
    if (24 == errorCode) {
      boolean playServicesAvailable =
          AttestationPlayServicesCheck.getInstance()
              .isPlayServicesAvailable(GTBaseContext.getInstance().getApplicationContext());
      if (!playServicesAvailable) {
        generalMessage = null;
        appDetailsMessage = "WF Application update required details";
        GDLog.DBGPRINTF(
            12, "pivf psa: " + playServicesAvailable + "\n");
      } else {
        // With Play Services present, the listed codes give the details text, while any other
        // value, such as 0, gives the general failure text.
        switch (lastError) {
          case -1:
          case -2:
          case -14:
          case -4:
          case -9:
          case -6:
          case -15:
            // Play Integrity is not usable on this device, show the application update details text
            generalMessage = null;
            appDetailsMessage = "WF Application update required details";
            GDLog.DBGPRINTF(12, "pivf ap ie: " + lastError + "\n");
            break;
          default:
            generalMessage = "Play Integrity validation failed error message";
            appDetailsMessage = null;
        }
      }
    }
    return new Pair<>(generalMessage, appDetailsMessage);
  }
}
