/*
 * Answers which optional features the server supports, using a DbEnum.SERVER_CAPABILITIES
 * parameters map keyed by "server.cap." names. Most queries go through getBooleanValue, so a
 * capability counts as supported only when its entry is the text "true". The NIAP level is parsed
 * as an int, and the activation types come back as raw text. The class defines no setters; the map
 * given to the four-argument constructor is what these queries read.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class ServerCapabilitiesProfile extends Profile {
    private static final String ACTIVATION_TYPES_KEY = "server.cap.activation.types";
    private static final String APPLICATION_CATEGORIES_KEY = "server.cap.application.categories";
    private static final String APPLICATION_FEEDBACK_KEY = "server.cap.afw.app.config.state.feedback";
    private static final String APP_REVIEWS_SUPPORTED_KEY = "server.cap.application.reviews";
    private static final String BB2FA_PROFILE_KEY = "server.cap.profile.bb2fa";
    private static final String BDMI_DECRYPTION_CERTIFICATE_SUPPORT_KEY = "server.cap.bdmi.signing.all.devices";
    private static final String BDMI_SIGNING_SUPPORT_KEY = "server.cap.bdmi.signing";
    private static final String CA_CERTIFICATE_KEY = "server.cap.profile.cacertificates";
    private static final String GD_MULTISPACE_SUPPORT_KEY = "server.cap.bdmi.dynamicsmultispacesupport";
    private static final String GD_SDK_INFO_KEY = "server.cap.gdsdkinfo";
    private static final String KNOX_APIS_ON_AFW_KEY = "server.cap.knox.vpn.on.afw";
    private static final String KNOX_WORKSPACE_HARD_LOCK_KEY = "server.cap.knox.workspace.hard.lock";
    private static final String LOCAL_LICENSE_KEY = "server.cap.local.knox.license";
    private static final String NIAP_SUPPORT_LEVEL = "server.cap.niap.support.level";
    private static final String PASSWORD_TOKEN_STORAGE_KEY = "server.cap.storage.passwordtokens";
    private static final String PLAYINTEGRITY_ATTESTATION_KEY = "server.cap.attestation.playIntegrity";
    private static final String SAFETYNET_ATTESTATION_KEY = "server.cap.attestation.safetynet";
    private static final String SEND_DEVICE_ID_BEFORE_SDK_ACTIVATION_KEY = "server.cap.send.deviceid.before.sdk.activation";
    private static final String WALLPAPER_KEY = "server.cap.profile.wallpaper";

    public ServerCapabilitiesProfile(String name) {
        super(name, DbEnum.SERVER_CAPABILITIES);
    }

    /**
     * Shared by the boolean queries: a missing key, null, empty text or anything other than "true"
     * in any letter case gives false, so an absent capability is treated as unsupported rather
     * than raising an error.
     */
    private boolean getBooleanValue(String key) {
        String value = this.parameters.get(key);
        return value != null && Boolean.parseBoolean(value);
    }

    public boolean isApplicationCategoriesSupported() {
        return getBooleanValue(APPLICATION_CATEGORIES_KEY);
    }

    public boolean isLocalKeySupported() {
        return getBooleanValue(LOCAL_LICENSE_KEY);
    }

    public boolean isCaCertificateRouteAvailable() {
        return getBooleanValue(CA_CERTIFICATE_KEY);
    }

    public boolean isBb2faProfileSupported() {
        return getBooleanValue(BB2FA_PROFILE_KEY);
    }

    public boolean isAppReviewsSupported() {
        return getBooleanValue(APP_REVIEWS_SUPPORTED_KEY);
    }

    public boolean isKnoxVpnOnAfwSupported() {
        return getBooleanValue(KNOX_APIS_ON_AFW_KEY);
    }

    public boolean isKnoxWorkspaceHardLockSupported() {
        return getBooleanValue(KNOX_WORKSPACE_HARD_LOCK_KEY);
    }

    public boolean isPlayIntegrityAttestationSupported() {
        return getBooleanValue(PLAYINTEGRITY_ATTESTATION_KEY);
    }

    public boolean isSafetynetAttestationSupported() {
        return getBooleanValue(SAFETYNET_ATTESTATION_KEY);
    }

    public boolean isApplicationFeedbackSupported() {
        return getBooleanValue(APPLICATION_FEEDBACK_KEY);
    }

    public boolean isPasswordTokenStorageSupported() {
        return getBooleanValue(PASSWORD_TOKEN_STORAGE_KEY);
    }

    public boolean isSendGdDeviceIdBeforeSdkActivationSupported() {
        return getBooleanValue(SEND_DEVICE_ID_BEFORE_SDK_ACTIVATION_KEY);
    }

    /**
     * A missing key returns 0; for example, "2" returns 2. Only the key's presence is checked, so
     * an entry that is null, empty or not a decimal integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getNIAPSupportLevel() {
        Map<String, String> params = this.parameters;
        String key = NIAP_SUPPORT_LEVEL;
        if (!params.containsKey(key)) {
            return 0;
        }
        return Integer.parseInt(this.parameters.get(key));
    }

    /**
     * Returned unparsed, or null when absent; any list format inside the text is left to the
     * caller.
     */
    public String getActivationTypes() {
        return this.parameters.get(ACTIVATION_TYPES_KEY);
    }

    /**
     * Despite the get prefix, this yields only the true/false flag from getBooleanValue, and false
     * when the entry is absent.
     */
    public boolean getGDSdkInfo() {
        return getBooleanValue(GD_SDK_INFO_KEY);
    }

    public boolean isBdmiSigningSupported() {
        return getBooleanValue(BDMI_SIGNING_SUPPORT_KEY);
    }

    public boolean isBdmiDecryptionCertificateSupported() {
        return getBooleanValue(BDMI_DECRYPTION_CERTIFICATE_SUPPORT_KEY);
    }

    public boolean isDynamicsMultispaceSupported() {
        return getBooleanValue(GD_MULTISPACE_SUPPORT_KEY);
    }

    public boolean isWallpaperSupported() {
        return getBooleanValue(WALLPAPER_KEY);
    }

    /**
     * Restores a profile: this(name) fixes the DbEnum type, then id, signature and the given map
     * replace the defaults.
     */
    public ServerCapabilitiesProfile(int id, String name, String signature, Map<String, String> parameters) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }
}
