/*
 * Classifies management-mode strings into Knox, Android Enterprise and device-managed families,
 * and combines some families with a Knox license key type. Every predicate compares the mode
 * against ManagementMode constant names with equals or equalsIgnoreCase called on the constant
 * name. A null mode therefore returns false instead of throwing. Predicates are built from one
 * another, for example isKnoxManaged from isKnoxSpace and isMdmControlsKnoxAnyCase, and parseMode
 * turns a string into the enum itself.
 */
package com.garrobex.emalib.util;

import java.util.Locale;

public final class ManagementModes {
    public enum ManagementMode {
        MDM_CONTROLS_KNOX,
        KNOX_WORK_SPACE_ONLY,
        AFW_WORK_SPACE_ONLY,
        KNOX_DUAL_SPACE,
        KNOX_USER_PRIVACY,
        AFW_USER_PRIVACY,
        NON_MDM_BB2FA,
        USER_PRIVACY,
        AFW_FULL_CONTROL,
        ANDROID_MANAGEMENT,
    }

    /**
     * A null mode maps to USER_PRIVACY. Otherwise surrounding whitespace is trimmed and the text
     * is upper-cased with the English locale, so " knox_dual_space " gives KNOX_DUAL_SPACE. A name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    public static ManagementMode parseMode(String mode) {

        return mode == null ? ManagementMode.USER_PRIVACY
                : ManagementMode.valueOf(mode.trim().toUpperCase(Locale.ENGLISH));
    }

    /**
     * Unlike most predicates here, this one is case-sensitive: "knox_dual_space" returns false,
     * while isKnoxWorkSpaceManaged returns true for it.
     */
    public static boolean isKnoxDualOrWorkSpace(String mode) {
        return ManagementMode.KNOX_DUAL_SPACE.name().equals(mode)
                || ManagementMode.KNOX_WORK_SPACE_ONLY.name().equals(mode);
    }

    /**
     * keyType must be exactly the constant KnoxLicenseKeyType.all, while the mode comparison
     * ignores case.
     */
    public static boolean isAfwWorkSpaceAll(String mode, KnoxLicenseKeyType keyType) {
        return ManagementMode.AFW_WORK_SPACE_ONLY.name().equalsIgnoreCase(mode)
                && keyType == KnoxLicenseKeyType.all;
    }

    public static boolean isAfwManaged(String mode) {
        return ManagementMode.AFW_WORK_SPACE_ONLY.name().equalsIgnoreCase(mode)
                || ManagementMode.AFW_USER_PRIVACY.name().equalsIgnoreCase(mode)
                || ManagementMode.AFW_FULL_CONTROL.name().equalsIgnoreCase(mode);
    }

    /**
     * Matches the same three Knox modes as isKnoxSpace and isKnoxSpaceOrPrivacyKey.
     */
    public static boolean isKnoxSpaceOrPrivacy(String mode) {
        return ManagementMode.KNOX_DUAL_SPACE.name().equalsIgnoreCase(mode)
                || ManagementMode.KNOX_WORK_SPACE_ONLY.name().equalsIgnoreCase(mode)
                || ManagementMode.KNOX_USER_PRIVACY.name().equalsIgnoreCase(mode);
    }

    public static boolean isKnoxSpace(String mode) {
        return ManagementMode.KNOX_DUAL_SPACE.name().equalsIgnoreCase(mode)
                || ManagementMode.KNOX_WORK_SPACE_ONLY.name().equalsIgnoreCase(mode)
                || ManagementMode.KNOX_USER_PRIVACY.name().equalsIgnoreCase(mode);
    }

    /**
     * True for KNOX_DUAL_SPACE, KNOX_WORK_SPACE_ONLY, KNOX_USER_PRIVACY or MDM_CONTROLS_KNOX, in
     * any case.
     */
    public static boolean isKnoxManaged(String mode) {
        return isKnoxSpace(mode)
                || isMdmControlsKnoxAnyCase(mode);
    }

    public static boolean isAfwFullControlOrPrivacy(String mode) {
        return ManagementMode.AFW_FULL_CONTROL.name().equalsIgnoreCase(mode)
                || ManagementMode.AFW_USER_PRIVACY.name().equalsIgnoreCase(mode);
}

    /**
     * Case-sensitive counterpart of isMdmControlsKnoxAnyCase: "mdm_controls_knox" is rejected here
     * but accepted there.
     */
    public static boolean isMdmControlsKnox(String mode) {
        return ManagementMode.MDM_CONTROLS_KNOX.name().equals(mode);
    }

    public static boolean isMdmControlsKnoxAnyCase(String mode) {
        return ManagementMode.MDM_CONTROLS_KNOX.name().equalsIgnoreCase(mode);
    }

    public static boolean isKnoxWorkSpaceOnly(String mode) {
        return ManagementMode.KNOX_WORK_SPACE_ONLY.name().equalsIgnoreCase(mode);
    }

    public static boolean isKnoxSpaceOrPrivacyKey(String mode) {
        return ManagementMode.KNOX_DUAL_SPACE.name().equalsIgnoreCase(mode)
                || ManagementMode.KNOX_WORK_SPACE_ONLY.name().equalsIgnoreCase(mode)
                || ManagementMode.KNOX_USER_PRIVACY.name().equalsIgnoreCase(mode);
    }

    public static boolean isNonMdmBb2fa(String mode) {
        return ManagementMode.NON_MDM_BB2FA.name().equalsIgnoreCase(mode);
    }

    public static boolean isAndroidManagement(String mode) {
        return ManagementMode.ANDROID_MANAGEMENT.name().equalsIgnoreCase(mode);
    }

    /**
     * The licensed variants test the mode first and only then call KnoxLicenseKeyType.isNone, so
     * keyType is never consulted when the mode does not match.
     */
    public static boolean isAfwModeLicensed(String mode, KnoxLicenseKeyType keyType) {
        return isAfwManaged(mode)
                && !KnoxLicenseKeyType.isNone(keyType);
    }

    public static boolean isAfwWorkSpaceLicensed(String mode, KnoxLicenseKeyType keyType) {
        return ManagementMode.AFW_WORK_SPACE_ONLY.name().equalsIgnoreCase(mode)
                && !KnoxLicenseKeyType.isNone(keyType);
    }

    public static boolean isAfwFullControlLicensed(String mode, KnoxLicenseKeyType keyType) {
        return ManagementMode.AFW_FULL_CONTROL.name().equalsIgnoreCase(mode)
                && !KnoxLicenseKeyType.isNone(keyType);}

    /**
     * The premium checks call KnoxLicenseKeyType.isPremium instead of negating isNone, so a key
     * that is not none can still fail here.
     */
    public static boolean isAfwFullControlPremium(String mode, KnoxLicenseKeyType keyType) {
        return ManagementMode.AFW_FULL_CONTROL.name().equalsIgnoreCase(mode)
                && KnoxLicenseKeyType.isPremium(keyType);
    }

    public static boolean isAfwPrivacyPremium(String mode, KnoxLicenseKeyType keyType) {
        return ManagementMode.AFW_USER_PRIVACY.name().equalsIgnoreCase(mode)
                && KnoxLicenseKeyType.isPremium(keyType);
    }
    // The Knox container modes: creating and removing the container uses the premium (KLM) key.
    public static boolean isKnoxFullControl(String mode) {
        // Accepts exactly the three modes that isKnoxSpace accepts.
        return isKnoxSpace(mode);
    }

    /**
     * Covers MDM_CONTROLS_KNOX, AFW_FULL_CONTROL and ANDROID_MANAGEMENT in any case. The Knox
     * container modes and the work-space-only modes are excluded.
     */
    public static boolean isManagedDevice(String mode) {
        return isMdmControlsKnoxAnyCase(mode)
                || ManagementMode.AFW_FULL_CONTROL.name().equalsIgnoreCase(mode)
                || isAndroidManagement(mode);
    }

    public static boolean isKnoxWorkSpaceManaged(String mode) {
        return ManagementMode.KNOX_DUAL_SPACE.name().equalsIgnoreCase(mode)
                || isKnoxWorkSpaceOnly(mode);
    }

    public static boolean isKnoxLicensed(String mode, KnoxLicenseKeyType keyType) {
        return isKnoxSpace(mode)
                && !KnoxLicenseKeyType.isNone(keyType);
    }

    public static boolean isNonMdmLicensed(String mode, KnoxLicenseKeyType keyType) {
        return isNonMdmBb2fa(mode)
                && !KnoxLicenseKeyType.isNone(keyType);
    }
    public static boolean isWorkSpaceOnly(String mode) {
        return ManagementMode.AFW_WORK_SPACE_ONLY.name().equalsIgnoreCase(mode)
                || isKnoxWorkSpaceOnly(mode);
    }
    public static boolean isAfwPrivacyLicensed(String mode, KnoxLicenseKeyType keyType) {
        return ManagementMode.AFW_USER_PRIVACY.name().equalsIgnoreCase(mode)
                && !KnoxLicenseKeyType.isNone(keyType);
    }

    /**
     * True for the three AFW modes plus ANDROID_MANAGEMENT.
     */
    public static boolean isAndroidEnterprise(String mode) {
        return isAfwManaged(mode) || isAndroidManagement(mode);
    }
}
