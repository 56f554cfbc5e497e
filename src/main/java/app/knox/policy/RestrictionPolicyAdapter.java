/*
 * Forwards device restriction settings and queries to one wrapped RestrictionPolicy, covering
 * radios, tethering, camera, recording, backup, firmware updates and developer options. Every
 * method follows the same order: build a log message naming the call and any argument, pass it to
 * the inherited logCall, then call the same-named policy method and return its boolean as is.
 * Setters take a single enable flag and queries take no arguments. Several queries pass a fixed
 * false to the policy method's boolean parameter, so callers cannot choose that value. Nothing is
 * cached, so every query reaches the policy.
 */
package app.knox.policy;

import android.os.Bundle;

import com.samsung.android.knox.restriction.RestrictionPolicy;

public class RestrictionPolicyAdapter extends KnoxPolicyWrapper {

    /**
     * Set once at construction and never replaced. No null check is made, so a null policy fails
     * only at the first delegated call.
     */
    private final RestrictionPolicy policy;

    public RestrictionPolicyAdapter(RestrictionPolicy policy) {
        this.policy = policy;
    }

    /**
     * Logging happens before delegation, so a log line is recorded even when the policy call
     * throws or returns false. The returned flag is the policy's own answer, not a separate read
     * of the new state.
     */
    public boolean allowSettingsChanges(boolean enable) {
        logCall("allowSettingsChanges. " + enable);
        return policy.allowSettingsChanges(enable);
    }

    public boolean allowDeveloperMode(boolean enable) {
        logCall("allowDeveloperMode. " + enable);
        return policy.allowDeveloperMode(enable);
    }

    /**
     * This query sits among the setters; its matching setter is setCellularData further down,
     * which uses the set- naming rather than allow-.
     */
    public boolean isCellularDataAllowed() {
        logCall("isCellularDataAllowed()");
        return policy.isCellularDataAllowed();
    }

    public boolean allowWifiDirect(boolean enable) {
        logCall("allowWifiDirect. " + enable);
        return policy.allowWifiDirect(enable);
    }

    public boolean allowSVoice(boolean enable) {
        logCall("allowSVoice. " + enable);
        return policy.allowSVoice(enable);
    }

    public boolean allowOTAUpgrade(boolean enable) {
        logCall("allowOTAUpgrade. " + enable);
        return policy.allowOTAUpgrade(enable);
    }

    public boolean allowBluetooth(boolean enable) {
        logCall("allowBluetooth. " + enable);
        return policy.allowBluetooth(enable);
    }

    public boolean allowWiFi(boolean enable) {
        logCall("allowWiFi. " + enable);
        return policy.allowWiFi(enable);
    }

    public boolean allowWallpaperChange(boolean enable) {
        logCall("allowWallpaperChange. " + enable);
        return policy.allowWallpaperChange(enable);
    }

    public boolean allowAudioRecord(boolean enable) {
        logCall("allowAudioRecord. " + enable);
        return policy.allowAudioRecord(enable);
    }

    public boolean allowFirmwareRecovery(boolean enable) {
        logCall("allowFirmwareRecovery. " + enable);
        return policy.allowFirmwareRecovery(enable);
    }

    public boolean allowFastEncryption(boolean enable) {
        logCall("allowFastEncryption. " + enable);
        return policy.allowFastEncryption(enable);
    }

    public boolean allowGoogleAccountsAutoSync(boolean enable) {
        logCall("allowGoogleAccountsAutoSync. " + enable);
        return policy.allowGoogleAccountsAutoSync(enable);
    }

    public boolean allowGoogleCrashReport(boolean enable) {
        logCall("allowGoogleCrashReport. " + enable);
        return policy.allowGoogleCrashReport(enable);
    }

    public boolean allowVideoRecord(boolean enable) {
        logCall("allowVideoRecord. " + enable);
        return policy.allowVideoRecord(enable);
    }

    public boolean allowAndroidBeam(boolean enable) {
        logCall("allowAndroidBeam. " + enable);
        return policy.allowAndroidBeam(enable);
    }

    /**
     * The set-prefixed methods from here follow the same pattern as the allow-prefixed ones. The
     * flag is logged after a ". " separator and then passed straight through; for example,
     * setCameraState(false) logs "setCameraState. false".
     */
    public boolean setScreenCapture(boolean enable) {
        logCall("setScreenCapture. " + enable);
        return policy.setScreenCapture(enable);
    }

    public boolean setSdCardState(boolean enable) {
        logCall("setSdCardState. " + enable);
        return policy.setSdCardState(enable);
    }

    public boolean setBackup(boolean enable) {
        logCall("setBackup. " + enable);
        return policy.setBackup(enable);
    }

    public boolean setMockLocation(boolean enable) {
        logCall("setMockLocation. " + enable);
        return policy.setMockLocation(enable);
    }

    public boolean setWifiTethering(boolean enable) {
        logCall("setWifiTethering. " + enable);
        return policy.setWifiTethering(enable);
    }

    public boolean setUsbTethering(boolean enable) {
        logCall("setUsbTethering. " + enable);
        return policy.setUsbTethering(enable);
    }

    public boolean setBluetoothTethering(boolean enable) {
        logCall("setBluetoothTethering. " + enable);
        return policy.setBluetoothTethering(enable);
    }

    /**
     * Takes one flag like the Wi-Fi, USB and Bluetooth tethering setters above, and each of the
     * four has its own query further down. Here each one maps to exactly one policy call.
     */
    public boolean setTethering(boolean enable) {
        logCall("setTethering. " + enable);
        return policy.setTethering(enable);
    }

    public boolean setUsbMediaPlayerAvailability(boolean enable) {
        logCall("setUsbMediaPlayerAvailability. " + enable);
        return policy.setUsbMediaPlayerAvailability(enable);
    }

    public boolean setMicrophoneState(boolean enable) {
        logCall("setMicrophoneState. " + enable);
        return policy.setMicrophoneState(enable);
    }

    public boolean setCellularData(boolean enable) {
        logCall("setCellularData. " + enable);
        return policy.setCellularData(enable);
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        logCall("setUsbDebuggingEnabled. " + enable);
        return policy.setUsbDebuggingEnabled(enable);
    }

    public boolean setCameraState(boolean enable) {
        logCall("setCameraState. " + enable);
        return policy.setCameraState(enable);
    }

    /**
     * The query methods log a fixed text ending in "()" and no argument value, since they take
     * none.
     */
    public boolean isUsbTetheringEnabled() {
        logCall("iUsbTetheringEnabled()");
        return policy.isUsbTetheringEnabled();
    }

    public boolean isWifiTetheringEnabled() {
        logCall("isWifiTetheringEnabled()");
        return policy.isWifiTetheringEnabled();
    }

    /**
     * Passes a fixed false to the policy's boolean parameter. The same is done by the backup,
     * microphone, USB media player, camera, Bluetooth, fast encryption, settings changes, firmware
     * recovery and screen capture queries; every other query calls the no-argument form.
     */
    public boolean isWiFiEnabled() {
        logCall("isWiFiEnabled()");
        return policy.isWiFiEnabled(false);
    }

    public boolean isAndroidBeamAllowed() {
        logCall("isAndroidBeamAllowed()");
        return policy.isAndroidBeamAllowed();
    }

    public boolean isBluetoothTetheringEnabled() {
        logCall("isBluetoothTetheringEnabled()");
        return policy.isBluetoothTetheringEnabled();
    }

    public boolean isDeveloperModeAllowed() {
        logCall("isDeveloperModeAllowed()");
        return policy.isDeveloperModeAllowed();
    }

    public boolean isBackupAllowed() {
        logCall("isBackupAllowed()");
        return policy.isBackupAllowed(false);
    }

    public boolean isVideoRecordAllowed() {
        logCall("isVideoRecordAllowed()");
        return policy.isVideoRecordAllowed();
    }

    public boolean isMicrophoneEnabled() {
        logCall("isMicrophoneEnabled()");
        return policy.isMicrophoneEnabled(false);
    }

    public boolean isMockLocationEnabled() {
        logCall("isMockLocationEnabled()");
        return policy.isMockLocationEnabled();
    }

    public boolean isUsbMediaPlayerAvailable() {
        logCall("isUsbMediaPlayerAvailable()");
        return policy.isUsbMediaPlayerAvailable(false);
    }

    public boolean isCameraEnabled() {
        logCall("isCameraEnabled()");
        return policy.isCameraEnabled(false);
    }

    public boolean isUsbDebuggingEnabled() {
        logCall("isUsbDebuggingEnabled()");
        return policy.isUsbDebuggingEnabled();
    }

    public boolean isGoogleAccountsAutoSyncAllowed() {
        logCall("isGoogleAccountsAutoSyncAllowed()");
        return policy.isGoogleAccountsAutoSyncAllowed();
    }

    public boolean isGoogleCrashReportAllowed() {
        logCall("isGoogleCrashReportAllowed()");
        return policy.isGoogleCrashReportAllowed();
    }

    public boolean isAudioRecordAllowed() {
        logCall("isAudioRecordAllowed()");
        return policy.isAudioRecordAllowed();
    }

    public boolean isWifiDirectAllowed() {
        logCall("isWifiDirectAllowed()");
        return policy.isWifiDirectAllowed();
    }

    public boolean isSVoiceAllowed() {
        logCall("isSVoiceAllowed()");
        return policy.isSVoiceAllowed();
    }

    public boolean isOTAUpgradeAllowed() {
        logCall("isOTAUpgradeAllowed()");
        return policy.isOTAUpgradeAllowed();
    }

    public boolean isFactoryResetAllowed() {
        logCall("isFactoryResetAllowed()");
        return policy.isFactoryResetAllowed();
    }

    public boolean isBluetoothEnabled() {
        logCall("isBluetoothEnabled()");
        return policy.isBluetoothEnabled(false);
    }

    public boolean isFastEncryptionAllowed() {
        logCall("isFastEncryptionAllowed()");
        return policy.isFastEncryptionAllowed(false);
    }

    public boolean isVpnAllowed() {
        logCall("isVpnAllowed()");
        return policy.isVpnAllowed();
    }

    public boolean isSettingsChangesAllowed() {
        logCall("isSettingsChangesAllowed()");
        return policy.isSettingsChangesAllowed(false);
    }

    public boolean isNonMarketAppAllowed() {
        logCall("isNonMarketAppAllowed()");
        return policy.isNonMarketAppAllowed();
    }

    public boolean isFirmwareRecoveryAllowed() {
        logCall("isFirmwareRecoveryAllowed()");
        return policy.isFirmwareRecoveryAllowed(false);
    }

    public boolean isShareListAllowed() {
        logCall("isShareListAllowed()");
        return policy.isShareListAllowed();
    }

    /**
     * This method and isUsbHostStorageAllowed form a set and query pair. As with the others, the
     * query reads the policy afresh rather than remembering the last flag passed here.
     */
    public boolean allowUsbHostStorage(boolean enable) {
        logCall("allowUsbHostStorage. " + enable);
        return policy.allowUsbHostStorage(enable);
    }

    public boolean isUsbHostStorageAllowed() {
        logCall("isUsbHostStorageAllowed()");
        return policy.isUsbHostStorageAllowed();
    }

    public boolean allowVpn(boolean enable) {
        logCall("allowVpn. " + enable);
        return policy.allowVpn(enable);
    }

    public boolean isSdCardEnabled() {
        logCall("isSdCardEnabled()");
        return policy.isSdCardEnabled();
    }

    public boolean allowShareList(boolean enable) {
        logCall("allowShareList. " + enable);
        return policy.allowShareList(enable);
    }

    public boolean setAllowNonMarketApps(boolean enable) {
        logCall("setAllowNonMarketApps. " + enable);
        return policy.setAllowNonMarketApps(enable);
    }

    public boolean allowFactoryReset(boolean enable) {
        logCall("allowFactoryReset. " + enable);
        return policy.allowFactoryReset(enable);
    }

    public boolean isTetheringEnabled() {
        logCall("isTetheringEnabled()");
        return policy.isTetheringEnabled();
    }

    /**
     * Takes a firmware version string and an optional Bundle of phone configuration, and forwards
     * both to the policy unchanged, including a null Bundle.
     */
    public boolean setAllowedFOTAVersion(String firmwareVersion, Bundle allowedPhoneConfig) {
        // The explicit null test is needed because calling toString on a null Bundle would throw
        // before the policy is reached. With a null Bundle and version X, the log reads
        // "setAllowedFOTAVersion. X; null".
        logCall("setAllowedFOTAVersion. " + firmwareVersion + "; " + (allowedPhoneConfig != null ? allowedPhoneConfig.toString() : "null"));
        return policy.setAllowedFOTAVersion(firmwareVersion, allowedPhoneConfig);
    }

    public boolean isScreenCaptureEnabled() {
        logCall("isScreenCaptureEnabled()");
        return policy.isScreenCaptureEnabled(false);
    }

    /**
     * Overrides the base class's getLogPrefix with a fixed label naming the wrapped policy class;
     * the other adapters here each return their own label.
     */
    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_RestrictionPolicy.";
    }
}
