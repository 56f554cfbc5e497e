package com.samsung.android.knox.restriction;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's RestrictionPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class RestrictionPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean allowAndroidBeam(boolean enabled) {
        values.put("AndroidBeam", enabled);
        return true;
    }

    public boolean allowAudioRecord(boolean enabled) {
        values.put("AudioRecord", enabled);
        return true;
    }

    public boolean allowBluetooth(boolean enabled) {
        values.put("Bluetooth", enabled);
        return true;
    }

    public boolean allowDeveloperMode(boolean enabled) {
        values.put("DeveloperMode", enabled);
        return true;
    }

    public boolean allowFactoryReset(boolean enabled) {
        values.put("FactoryReset", enabled);
        return true;
    }

    public boolean allowFastEncryption(boolean enabled) {
        values.put("FastEncryption", enabled);
        return true;
    }

    public boolean allowFirmwareRecovery(boolean enabled) {
        values.put("FirmwareRecovery", enabled);
        return true;
    }

    public boolean allowGoogleAccountsAutoSync(boolean enabled) {
        values.put("GoogleAccountsAutoSync", enabled);
        return true;
    }

    public boolean allowGoogleCrashReport(boolean enabled) {
        values.put("GoogleCrashReport", enabled);
        return true;
    }

    public boolean allowOTAUpgrade(boolean enabled) {
        values.put("OTAUpgrade", enabled);
        return true;
    }

    public boolean allowSVoice(boolean enabled) {
        values.put("SVoice", enabled);
        return true;
    }

    public boolean allowSettingsChanges(boolean enabled) {
        values.put("SettingsChanges", enabled);
        return true;
    }

    public boolean allowShareList(boolean enabled) {
        values.put("ShareList", enabled);
        return true;
    }

    public boolean allowUsbHostStorage(boolean enabled) {
        values.put("UsbHostStorage", enabled);
        return true;
    }

    public boolean allowVideoRecord(boolean enabled) {
        values.put("VideoRecord", enabled);
        return true;
    }

    public boolean allowVpn(boolean enabled) {
        values.put("Vpn", enabled);
        return true;
    }

    public boolean allowWallpaperChange(boolean enabled) {
        values.put("WallpaperChange", enabled);
        return true;
    }

    public boolean allowWiFi(boolean enabled) {
        values.put("WiFi", enabled);
        return true;
    }

    public boolean allowWifiDirect(boolean enabled) {
        values.put("WifiDirect", enabled);
        return true;
    }

    public boolean isAndroidBeamAllowed() {
        return (Boolean) values.getOrDefault("AndroidBeam", true);
    }

    public boolean isAudioRecordAllowed() {
        return (Boolean) values.getOrDefault("AudioRecord", true);
    }

    public boolean isBackupAllowed(boolean enabled) {
        return (Boolean) values.getOrDefault("Backup", true);
    }

    public boolean isBluetoothEnabled(boolean enabled) {
        return (Boolean) values.getOrDefault("Bluetooth", true);
    }

    public boolean isBluetoothTetheringEnabled() {
        return (Boolean) values.getOrDefault("BluetoothTethering", true);
    }

    public boolean isCameraEnabled(boolean enabled) {
        return (Boolean) values.getOrDefault("Camera", true);
    }

    public boolean isCellularDataAllowed() {
        return (Boolean) values.getOrDefault("CellularData", true);
    }

    public boolean isDeveloperModeAllowed() {
        return (Boolean) values.getOrDefault("DeveloperMode", true);
    }

    public boolean isFactoryResetAllowed() {
        return (Boolean) values.getOrDefault("FactoryReset", true);
    }

    public boolean isFastEncryptionAllowed(boolean enabled) {
        return (Boolean) values.getOrDefault("FastEncryption", true);
    }

    public boolean isFirmwareRecoveryAllowed(boolean enabled) {
        return (Boolean) values.getOrDefault("FirmwareRecovery", true);
    }

    public boolean isGoogleAccountsAutoSyncAllowed() {
        return (Boolean) values.getOrDefault("GoogleAccountsAutoSync", true);
    }

    public boolean isGoogleCrashReportAllowed() {
        return (Boolean) values.getOrDefault("GoogleCrashReport", true);
    }

    public boolean isMicrophoneEnabled(boolean enabled) {
        return (Boolean) values.getOrDefault("Microphone", true);
    }

    public boolean isMockLocationEnabled() {
        return (Boolean) values.getOrDefault("MockLocation", true);
    }

    public boolean isNonMarketAppAllowed() {
        return (Boolean) values.getOrDefault("NonMarketApp", true);
    }

    public boolean isOTAUpgradeAllowed() {
        return (Boolean) values.getOrDefault("OTAUpgrade", true);
    }

    public boolean isSVoiceAllowed() {
        return (Boolean) values.getOrDefault("SVoice", true);
    }

    public boolean isScreenCaptureEnabled(boolean enabled) {
        return (Boolean) values.getOrDefault("ScreenCapture", true);
    }

    public boolean isSdCardEnabled() {
        return (Boolean) values.getOrDefault("SdCard", true);
    }

    public boolean isSettingsChangesAllowed(boolean enabled) {
        return (Boolean) values.getOrDefault("SettingsChanges", true);
    }

    public boolean isShareListAllowed() {
        return (Boolean) values.getOrDefault("ShareList", true);
    }

    public boolean isTetheringEnabled() {
        return (Boolean) values.getOrDefault("Tethering", true);
    }

    public boolean isUsbDebuggingEnabled() {
        return (Boolean) values.getOrDefault("UsbDebugging", true);
    }

    public boolean isUsbHostStorageAllowed() {
        return (Boolean) values.getOrDefault("UsbHostStorage", true);
    }

    public boolean isUsbMediaPlayerAvailable(boolean enabled) {
        return (Boolean) values.getOrDefault("UsbMediaPlayer", true);
    }

    public boolean isUsbTetheringEnabled() {
        return (Boolean) values.getOrDefault("UsbTethering", true);
    }

    public boolean isVideoRecordAllowed() {
        return (Boolean) values.getOrDefault("VideoRecord", true);
    }

    public boolean isVpnAllowed() {
        return (Boolean) values.getOrDefault("Vpn", true);
    }

    public boolean isWiFiEnabled(boolean enabled) {
        return (Boolean) values.getOrDefault("WiFi", true);
    }

    public boolean isWifiDirectAllowed() {
        return (Boolean) values.getOrDefault("WifiDirect", true);
    }

    public boolean isWifiTetheringEnabled() {
        return (Boolean) values.getOrDefault("WifiTethering", true);
    }

    public boolean setAllowNonMarketApps(boolean enabled) {
        values.put("NonMarketApp", enabled);
        return true;
    }

    public boolean setAllowedFOTAVersion(String string, Bundle bundle) {
        values.put("AllowedFOTAVersion" + ":" + string, bundle);
        return true;
    }

    public boolean setBackup(boolean enabled) {
        values.put("Backup", enabled);
        return true;
    }

    public boolean setBluetoothTethering(boolean enabled) {
        values.put("BluetoothTethering", enabled);
        return true;
    }

    public boolean setCameraState(boolean enabled) {
        values.put("Camera", enabled);
        return true;
    }

    public boolean setCellularData(boolean enabled) {
        values.put("CellularData", enabled);
        return true;
    }

    public boolean setMicrophoneState(boolean enabled) {
        values.put("Microphone", enabled);
        return true;
    }

    public boolean setMockLocation(boolean enabled) {
        values.put("MockLocation", enabled);
        return true;
    }

    public boolean setScreenCapture(boolean enabled) {
        values.put("ScreenCapture", enabled);
        return true;
    }

    public boolean setSdCardState(boolean enabled) {
        values.put("SdCard", enabled);
        return true;
    }

    public boolean setTethering(boolean enabled) {
        values.put("Tethering", enabled);
        return true;
    }

    public boolean setUsbDebuggingEnabled(boolean enabled) {
        values.put("UsbDebugging", enabled);
        return true;
    }

    public boolean setUsbMediaPlayerAvailability(boolean enabled) {
        values.put("UsbMediaPlayer", enabled);
        return true;
    }

    public boolean setUsbTethering(boolean enabled) {
        values.put("UsbTethering", enabled);
        return true;
    }

    public boolean setWifiTethering(boolean enabled) {
        values.put("WifiTethering", enabled);
        return true;
    }
}
