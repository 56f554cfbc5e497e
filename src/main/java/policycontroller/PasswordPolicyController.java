/*
 * Wraps DevicePolicyManager password and lock settings for one admin component. Each apply or set
 * method reads the current value and writes and logs only on a change; negative history,
 * expiration and lock-time values are logged as errors and ignored. applyMinimumLength and
 * setPasswordMinimumCounts skip their writes above Android Q unless the quality read at entry
 * allows them. When setComplexQualityEnabled(true) was called first, they also move the password
 * quality to match the requested minimums; that flag is the only mutable state, so it must be set
 * on the same instance before those two calls.
 */
package policycontroller;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Build;

import app.device2.TimeUnits;

import logging.ReportLogger;

/**
 * Controller for password policy, to perform operations on the device
 * policy manager
 */
public class PasswordPolicyController {
    /**
     * Shared logger instance; dpm and adminComponent are fixed at construction and used by every
     * read and write below.
     */
    private final ReportLogger logger = ReportLogger.getInstance();
    private final DevicePolicyManager dpm;
    private final ComponentName adminComponent;

    // If true the password quality is adjusted to match the configured minimums
    private boolean complexQualityEnabled;

    public PasswordPolicyController(DevicePolicyManager dpm, ComponentName adminComponent) {
        this.dpm = dpm;
        this.adminComponent = adminComponent;
    }

    /**
     * Writes the quality only when it differs from the value reported for this admin, so repeating
     * a call with the same quality costs only the read.
     */
    public void applyPasswordQuality(int quality) {
        if (quality != this.dpm.getPasswordQuality(this.adminComponent)) {
            this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                    "dpm.setPasswordQuality called " + quality);
            this.dpm.setPasswordQuality(this.adminComponent, quality);
        }
    }

    public void applyMinimumLength(int length) {
        // Quality is read once, before any change this method makes, and that value drives both
        // the Android Q gate and the later quality step.
        int quality = this.dpm.getPasswordQuality(this.adminComponent);
        this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                "dpm.getPasswordQuality returned " + quality);
        if (length != this.dpm.getPasswordMinimumLength(this.adminComponent)) {
            /*
             * Above API 29 the minimum length is only applied if the overall quality is
             * above PASSWORD_QUALITY_SOMETHING.
             */
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || quality > DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                        "dpm.setPasswordMinimumLength called " + length);
                this.dpm.setPasswordMinimumLength(this.adminComponent, length);
            }
        }

        /*
         * If complex quality is enabled it needs to be updated to ensure the minimum
         * length takes effect.
         */
        if (complexQualityEnabled) {
            // Any positive length moves quality to SOMETHING, and a length of 0 or below resets it
            // to UNSPECIFIED. Example on Android Q or lower with quality UNSPECIFIED: a length of
            // 6 is written first, then quality becomes SOMETHING.
            if (length > 0) {
                if (quality != DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                    this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                            "dpm.setPasswordQuality called " + DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                    this.dpm.setPasswordQuality(this.adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                }
            } else if (quality != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                        "dpm.setPasswordQuality called " + DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                this.dpm.setPasswordQuality(this.adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            }
        }
    }

    public void applyHistoryLength(int historyLength) {
        // Negative values are rejected before any read; 0 passes through and is compared like any
        // other value.
        if (historyLength < 0) {
            this.logger.log(ReportLogger.errorLevel, PasswordPolicyController.class,
                    "invalid history length of " + historyLength);
            return;
        }
        if (historyLength != this.dpm.getPasswordHistoryLength(this.adminComponent)) {
            this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                    "dpm.setPasswordHistoryLength called " + historyLength);
            this.dpm.setPasswordHistoryLength(this.adminComponent, historyLength);
        }
    }

    public void applyExpirationTimeout(long timeout) {
        // A negative timeout is logged and dropped before conversion; 0 is accepted.
        if (timeout < 0) {
            this.logger.log(ReportLogger.errorLevel, PasswordPolicyController.class, "invalid timeout of " + timeout);
            return;
        }
        // The config value is in seconds (the status side reports the getter / 1000 under the same
        // key); the device policy manager takes milliseconds.
        long timeoutSecs = TimeUnits.secondsToMillis(timeout);
        if (timeoutSecs != this.dpm.getPasswordExpirationTimeout(this.adminComponent)) {
            this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                    "dpm.setPasswordExpirationTimeout called " + timeoutSecs);
            this.dpm.setPasswordExpirationTimeout(this.adminComponent, timeoutSecs);
        }
    }

    public void setPasswordMinimumCounts(int minLetters, int minLowerCase, int minUpperCase, int minNumeric, int minSymbols,
            int minNonLetter) {
        // As in applyMinimumLength, this quality is read once and used for both the gate and the
        // quality step, so a quality written further down does not change which counts this same
        // call set.
        int quality = this.dpm.getPasswordQuality(this.adminComponent);
        // Above Android 29/Q the minimum counts are only set when the password
        // quality is complex.
        this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                "dpm.getPasswordQuality returned " + quality);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
            // Each of the six counts is compared and written on its own, so one unchanged count
            // does not stop the others.
            if (minLetters != this.dpm.getPasswordMinimumLetters(this.adminComponent)) {
                this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                        "dpm.setPasswordMinimumLetters called " + minLetters);
                this.dpm.setPasswordMinimumLetters(this.adminComponent, minLetters);
            }
            if (minLowerCase != this.dpm.getPasswordMinimumLowerCase(this.adminComponent)) {
                this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                        "dpm.setPasswordMinimumLowerCase called " + minLowerCase);
                this.dpm.setPasswordMinimumLowerCase(this.adminComponent, minLowerCase);
            }
            if (minUpperCase != this.dpm.getPasswordMinimumUpperCase(this.adminComponent)) {
                this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                        "dpm.setPasswordMinimumUpperCase called " + minUpperCase);
                this.dpm.setPasswordMinimumUpperCase(this.adminComponent, minUpperCase);
            }
            if (minNumeric != this.dpm.getPasswordMinimumNumeric(this.adminComponent)) {
                this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                        "dpm.setPasswordMinimumNumeric called " + minNumeric);
                this.dpm.setPasswordMinimumNumeric(this.adminComponent, minNumeric);
            }
            if (minSymbols != this.dpm.getPasswordMinimumSymbols(this.adminComponent)) {
                this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                        "dpm.setPasswordMinimumSymbols called " + minSymbols);
                this.dpm.setPasswordMinimumSymbols(this.adminComponent, minSymbols);
            }

            if (minNonLetter != this.dpm.getPasswordMinimumNonLetter(this.adminComponent)) {
                this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                        "dpm.setPasswordMinimumNonLetter called " + minNonLetter);
                this.dpm.setPasswordMinimumNonLetter(this.adminComponent, minNonLetter);
            }
        }

        /*
         * If complex quality is enabled it needs to be updated to ensure the minimum
         * counts take effect.
         */
        if (complexQualityEnabled) {
            // First match wins: any lower-case, upper-case, symbol or non-letter minimum, or more
            // than one letter or digit, needs COMPLEX; exactly one letter and one digit gives
            // ALPHANUMERIC; one letter alone ALPHABETIC; one digit alone NUMERIC. Example: letters
            // 2 with all else 0 gives COMPLEX, letters 1 with numeric 1 gives ALPHANUMERIC. Values
            // of 0 or below count as no minimum here.
            if (minLowerCase > 0 || minUpperCase > 0 || minSymbols > 0 || minNonLetter > 0 || minLetters > 1
                    || minNumeric > 1) {
                if (quality != DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                    this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                            "dpm.setPasswordQuality called " + DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                    this.dpm.setPasswordQuality(this.adminComponent, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                }
            } else if (minLetters == 1 && minNumeric == 1) {
                if (quality != DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
                    this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                            "dpm.setPasswordQuality called " + DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                    this.dpm.setPasswordQuality(this.adminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                }
            } else if (minLetters == 1) {
                if (quality != DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                    this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                            "dpm.setPasswordQuality called " + DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
                    this.dpm.setPasswordQuality(this.adminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
                }
            } else if (minNumeric == 1) {
                if (quality != DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                    this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                            "dpm.setPasswordQuality called " + DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                    this.dpm.setPasswordQuality(this.adminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                }
            }
            // min count of 0 for all so just allow the password quality value pushed in
            // separately
        }
    }

    /**
     * The flag starts false, so a new instance leaves quality untouched in applyMinimumLength and
     * setPasswordMinimumCounts until this is called with true.
     */
    public void setComplexQualityEnabled(boolean enabled) {
        this.complexQualityEnabled = enabled;
    }

    public void applyMaxTimeToLock(long maxMillis) {
        // Negative values are logged and ignored before any conversion or read.
        if (maxMillis < 0) {
            this.logger.log(ReportLogger.errorLevel, PasswordPolicyController.class,
                    "invalid maximum lock time of " + maxMillis);
            return;
        }
        // The argument goes through TimeUnits.minutesToMillis, so it is treated as minutes, and
        // the comparison with the stored lock time uses the converted value.
        long maxSecs = TimeUnits.minutesToMillis(maxMillis);
        if (maxSecs != this.dpm.getMaximumTimeToLock(this.adminComponent)) {
            this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                    "dpm.setMaximumTimeToLock called " + maxSecs);
            this.dpm.setMaximumTimeToLock(this.adminComponent, maxSecs);
        }
    }

    public void applyMaxFailedAttempts(int maximum) {
        // The value is compared and written as given, with no range check here; in
        // DevicePolicyManager a maximum of 0 turns the wipe limit off.
        if (maximum != this.dpm.getMaximumFailedPasswordsForWipe(this.adminComponent)) {
            this.logger.log(ReportLogger.debugLevel, PasswordPolicyController.class,
                    "dpm.setMaximumFailedPasswordsForWipe called " + maximum);
            this.dpm.setMaximumFailedPasswordsForWipe(this.adminComponent, maximum);
        }
    }
}
