/*
 * Applies individual device restrictions through Knox policy wrappers, and each setter returns a
 * boolean success flag. Most setters follow one pattern: read the current value, call the
 * wrapper's setter only when it differs, treat an already matching value as success, and log a
 * warning when the setter reports false. The phone, Wi-Fi, restriction, application and
 * certificate wrappers are held as fields from construction. Password, date/time, container,
 * Bluetooth, encryption and external-storage wrappers are passed in per call. The external-storage
 * and Wi-Fi blacklist setters take JSON string lists and reconcile them with the device's current
 * lists.
 */
package app.policy;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.Signature;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.text.TextUtils;

import app.device2.ConfigUtils;

import app.knox.policy.BluetoothPolicyWrapper;
import app.knox.policy.CertificatePolicyWrapper;
import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.ContainerPolicyAdapter;
import app.knox.policy.DateTimePolicyWrapper;
import app.knox.policy.DeviceEncryptionWrapper;
import app.knox.policy.ContainerConfigurationPolicyWrapper;
import app.knox.policy.PasswordPolicyWrapper;
import app.knox.policy.PhoneRestrictionPolicyWrapper;
import app.knox.policy.RestrictionPolicyAdapter;
import app.knox.policy.WifiPolicyAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import logging.ReportLogger;

public class PolicyEnforcer {

    /**
     * These wrappers are held for the object's lifetime; methods that act on other policies, or on
     * a different RestrictionPolicyAdapter, receive that wrapper as a parameter instead.
     */
    private final PhoneRestrictionPolicyWrapper phonePolicy;
    private final WifiPolicyAdapter wifiPolicy;
    private final RestrictionPolicyAdapter restrictionPolicy;
    private final ApplicationPolicyWrapper appPolicy;
    private final CertificatePolicyWrapper securityPolicy;
    private final ReportLogger logger = ReportLogger.getInstance();

    @SuppressLint("WrongConstant")
    public PolicyEnforcer(PhoneRestrictionPolicyWrapper phonePolicy, WifiPolicyAdapter wifiPolicy,
                          RestrictionPolicyAdapter restrictionPolicy,
                          ApplicationPolicyWrapper appPolicy, CertificatePolicyWrapper securityPolicy) {
        this.phonePolicy = phonePolicy;
        this.wifiPolicy = wifiPolicy;
        this.restrictionPolicy = restrictionPolicy;
        this.appPolicy = appPolicy;
        this.securityPolicy = securityPolicy;
    }

    /**
     * Returns false when the NFC system service is absent or has no default adapter;
     * setBeamAllowed relies on this to leave Beam untouched on devices without NFC.
     */
    private boolean isNfcAvailable(Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager != null ? manager.getDefaultAdapter() : null;
        return (adapter != null);
    }

    /**
     * Here isEnabled is the storage's current state, not a target: storage is switched off only if
     * it is on, then the whitelist is cleared only if listIsEmpty is false. A failed disable
     * returns false before the whitelist is touched. Example: isEnabled false with listIsEmpty
     * true makes no device call and returns true.
     */
    private boolean setExternalStorageState(ContainerConfigurationPolicyWrapper miscPolicy, boolean isEnabled, boolean listIsEmpty) {
        if (isEnabled) {
            logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,"Disabling external storage");
            if (!miscPolicy.enableExternalStorage(false)) {
                this.logger.log(ReportLogger.errorLevel,PolicyEnforcer.class,"Failed to disable external storage");
                return false;
            }
        } else {
            logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,"External storage is already disabled");
        }

        if (listIsEmpty) {
            logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,"External storage white list is empty. No apps need to be removed from it");
        } else {
            logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,"Clearing external storage white list");
            if (!miscPolicy.clearExternalStorageWhitelist()) {
                logger.log(ReportLogger.errorLevel,PolicyEnforcer.class,"Failed to clear external storage white list");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the setter's result when a change is needed, and true when the current value already
     * equals state. Example: current true and state false calls allowMoveFilesToContainer(false)
     * and returns whatever it reports.
     */
    public boolean setMoveFilesToContainerAllowed(ContainerPolicyAdapter containerPolicy, boolean state) {
        boolean isMoveFileToContainerAllowed = containerPolicy.isMoveFilesToContainerAllowed();

        if (isMoveFileToContainerAllowed != state) {
            isMoveFileToContainerAllowed = containerPolicy.allowMoveFilesToContainer(state);

            if (!isMoveFileToContainerAllowed) {
                logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to allow moving files to container to" + state);
            }
        } else {
            isMoveFileToContainerAllowed = true;
        }
        return isMoveFileToContainerAllowed;
    }

    /**
     * Same read-compare-set pattern on the VPN restriction; false can only come from a failed
     * setter call.
     */
    public boolean setAllowVpn(boolean isAllowed) {
        boolean isVpnAllowed = restrictionPolicy.isVpnAllowed();
        if (isVpnAllowed != isAllowed) {
            isVpnAllowed = restrictionPolicy.allowVpn(isAllowed);
            if (!isVpnAllowed) {
                logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set allow VPN to " + isAllowed);
            }
        } else {
            isVpnAllowed = true;
        }
        return isVpnAllowed;
    }

    public boolean isCertificateValidationEnabled() {
        return securityPolicy.isCertificateValidationAtInstallEnabled2();
    }

    /**
     * Returns true without any change when date/time changes are disabled, since automatic time
     * cannot be set then. Only a request for true acts, and the short-circuit calls the setter
     * only when automatic time is currently off. A request for false never turns automatic time
     * off and always returns true.
     */
    public boolean setAutomaticTime(DateTimePolicyWrapper dateTimePolicy, boolean isEnabled) {
        boolean isDateTimeChangesAllowed = dateTimePolicy.isDateTimeChangeEnabled();

        if (!isDateTimeChangesAllowed) {
            logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,"Date and Time change is disabled by Admin. Cannot set automatic time to " + isEnabled);
            return true;
        }

        if (isEnabled) {
            boolean isAutomaticTime = dateTimePolicy.getAutomaticTime2();

            if (!isAutomaticTime && !dateTimePolicy.setAutomaticTime(isEnabled)) {
                logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set automatic time to " + isEnabled);
                return false;
            }
        }
        return true;
    }

    /**
     * MTP is mapped onto the USB media player availability restriction, using the shared pattern.
     */
    public boolean setMtpAllowed(boolean isAllowed) {
        boolean isUsbMediaAvailable = restrictionPolicy.isUsbMediaPlayerAvailable();
        if (isUsbMediaAvailable != isAllowed) {
            isUsbMediaAvailable = restrictionPolicy.setUsbMediaPlayerAvailability(isAllowed);
            if (!isUsbMediaAvailable) {
                logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set MTP allowed to " + isAllowed);
            }
        } else {
            isUsbMediaAvailable = true;
        }
        return isUsbMediaAvailable;
    }

    /**
     * Reads and writes whether users may change Wi-Fi profiles, using the shared pattern.
     */
    public boolean setUserProfileChangesAllowed(boolean isAllowed) {

        boolean isUserProfilesAllowed = wifiPolicy.getAllowUserPolicyChanges();

        if (isUserProfilesAllowed != isAllowed) {
            isUserProfilesAllowed = wifiPolicy.setAllowUserPolicyChanges(isAllowed);
            if (!isUserProfilesAllowed) {
                logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set allow user profiles changes to " + isAllowed);
            }
        } else {
            isUserProfilesAllowed = true;
        }
        return isUserProfilesAllowed;
    }

    public boolean setUsbHostStorageAllowed(boolean isAllowed) {
        boolean isUsbHostStorageAllowed = restrictionPolicy.isUsbHostStorageAllowed();
        if (isUsbHostStorageAllowed != isAllowed) {
            isUsbHostStorageAllowed = restrictionPolicy.allowUsbHostStorage(isAllowed);
            if (!isUsbHostStorageAllowed) {
                logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set USB host storage allowed to " + isAllowed);
            }
        } else {
            isUsbHostStorageAllowed = true;
        }
        return isUsbHostStorageAllowed;
    }

    /**
     * Unlike most setters, this calls the wrapper without first reading the current value, so the
     * result is exactly what allowIncomingMms reports.
     */
    public boolean setIncomingMmsAllowed(boolean isAllowed) {
        boolean isSuccess = phonePolicy.allowIncomingMms(isAllowed);
        if (!isSuccess) {
            logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set allow incoming MMS to " + isAllowed);
        }
        return isSuccess;
    }

    public boolean setRcsEnabled(boolean isEnabled) {
        boolean isSuccess = true;

        // The read and the write both pass 1 as the first argument, so they address the same RCS
        // setting.
        boolean isRcsEnabled = phonePolicy.isRCSEnabled(1);
        if (isRcsEnabled != isEnabled) {

            int rcsState = phonePolicy.setRCSEnabled(1, isEnabled);

            // A code of -3 is logged as unsupported but leaves isSuccess true, so an unsupported
            // device does not fail the policy; any other nonzero code fails it. Example:
            // setRCSEnabled returning -3 gives true, while returning -1 gives false.
            if (rcsState == -3) {
                logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,
                        "Failed to " + (isEnabled ? "enable" : "disable")+ " RCS features - not supported");
            } else if (rcsState != 0) {
                logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,
                        "Failed to " + (isEnabled ? "enable" : "disable")+ " RCS features: "+ rcsState);
                isSuccess = false;
            } // state = 0 means successful
        } else {
            logger.log(ReportLogger.debugLevel,PolicyEnforcer.class,"RCS is already "+(isEnabled ? "enabled" : "disabled"));
        }

        return isSuccess;
    }


    /**
     * Matches biometricType against the map's values, not its keys, so callers pass a name such as
     * "Face", as AfwPolicies does. A null map counts as unavailable.
     */
    public boolean isBiometricAvailable(PasswordPolicyWrapper passwordPolicy, String biometricType) {
        boolean isAvailable = false;
        Map<Integer, String> biometricTypes =  passwordPolicy.getSupportedBiometricAuthentications2();
        if(biometricTypes != null && biometricTypes.containsValue(biometricType)) {
            isAvailable = true;
        } else
        {
            logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,biometricType + " authentication is not available on the device");
        }
        return isAvailable;
    }

    public String getDisclaimerText() {

        return phonePolicy.getDisclaimerText();
    }

    /**
     * TextUtils.isEmpty treats both null and an empty string as no disclaimer.
     */
    public boolean isDisclaimerSet() {

        return !TextUtils.isEmpty(phonePolicy.getDisclaimerText());
    }

    /**
     * Uses the restrictionPolicy parameter, which shadows the field of the same name, so the
     * caller chooses which adapter is changed.
     */
    public boolean setGoogleCrashReportAllowed(RestrictionPolicyAdapter restrictionPolicy, boolean isAllowed) {
        boolean isGoogleCrashReportAllowed = restrictionPolicy.isGoogleCrashReportAllowed();
        if (isGoogleCrashReportAllowed != isAllowed) {
            isGoogleCrashReportAllowed = restrictionPolicy.allowGoogleCrashReport(isAllowed);
            if (!isGoogleCrashReportAllowed) {
                logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set allow Google crash report to "+isAllowed);
            }
        } else {
            isGoogleCrashReportAllowed = true;
        }
        return isGoogleCrashReportAllowed;
    }

    /**
     * Reads and writes biometric authentication entry 2 on the given wrapper. It returns true
     * without a call when that entry already matches state; otherwise it returns the setter's
     * result, with nothing logged on failure.
     */
    public boolean setPasswordEnabledState(boolean state, PasswordPolicyWrapper passwordPolicy) {
        if (passwordPolicy.isBiometricAuthenticationEnabled(2) != state) {
            return passwordPolicy.setBiometricAuthenticationEnabled(2, state);
        }
        return true;
    }

    /**
     * Switching the requirement off returns true without reading it back. Switching it on is
     * confirmed by a second read before encryption is permitted. The result of
     * setEncryptionPermitted does not affect the return value.
     */
    public boolean setRequireDeviceEncryptionState(DeviceEncryptionWrapper deviceEncryptionWrapper, ComponentName adminName, boolean state) {
        if (deviceEncryptionWrapper.getRequireDeviceEncryption(adminName) != state) {
            if (!state) {
                deviceEncryptionWrapper.setRequireDeviceEncryption(adminName, false);
            } else {
                deviceEncryptionWrapper.setRequireDeviceEncryption(adminName, true);
                if (!deviceEncryptionWrapper.getRequireDeviceEncryption(adminName)) {

                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set Require device encryption permission to true");
                    return false;
                }
                //If requirement is true then update EncryptionPermitted is true.
                deviceEncryptionWrapper.setEncryptionPermitted(true);
            }
        }
        return true;
    }

        /**
         * Enables or disables the face service package directly, without reading its current
         * state. isApplicationInstalled is consulted only after a failure, and a failure for an
         * installed package returns false.
         */
        public boolean setFacialAuthEnabled(boolean isAllowed) {
            boolean isFacialAuthEnabled;

            if (isAllowed) {
                isFacialAuthEnabled = appPolicy.setEnableApplication("com.samsung.android.bio.face.service");
            } else {
                isFacialAuthEnabled = appPolicy.setDisableApplication("com.samsung.android.bio.face.service");
            }

            if (!isFacialAuthEnabled && !appPolicy.isApplicationInstalled("com.samsung.android.bio.face.service")) {
                // if the face unlock apk is not installed, we don't expect this to be successful
                logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,"Failed to set facial auth, but application not installed, so not failing policy");
                return true;
            }
            return isFacialAuthEnabled;
        }

        /**
         * When the setter reports false, the state is read again, and a state that now matches
         * still counts as success. Example: SD card on and isAllowed false; the setter returns
         * false, but a re-read shows the card off, so the method returns true.
         */
        public boolean setSdCardAllowed(boolean isAllowed) {
            boolean isSdCardAllowed = restrictionPolicy.isSdCardEnabled();
            if (isSdCardAllowed != isAllowed) {
                if (!restrictionPolicy.setSdCardState(isAllowed)) {
                    // Check the state again
                    if (restrictionPolicy.isSdCardEnabled() != isAllowed) {
                        logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,
                                "Failed to set SD card allowed to " + isAllowed);
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Like setGoogleCrashReportAllowed, this acts on the passed adapter rather than on the
         * field it shadows.
         */
        public boolean setSVoiceAllowed(RestrictionPolicyAdapter restrictionPolicy, boolean isAllowed) {
            boolean isSVoiceAllowed = restrictionPolicy.isSVoiceAllowed();
            if (isSVoiceAllowed != isAllowed) {
                isSVoiceAllowed = restrictionPolicy.allowSVoice(isAllowed);
                if (!isSVoiceAllowed) {
                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set S Voice allowed to " + isAllowed);
                }
            } else {
                isSVoiceAllowed = true;
            }
            return isSVoiceAllowed;
        }

        /**
         * Controls the same flag that setAutomaticTime checks first, so disabling date/time
         * changes here makes later setAutomaticTime calls return true without acting.
         */
        public boolean setAllowDateTimeChange(DateTimePolicyWrapper dateTimePolicy, boolean isAllowed) {
            boolean isDateTimeAllowed = dateTimePolicy.isDateTimeChangeEnabled();
            if (isDateTimeAllowed != isAllowed) {
                isDateTimeAllowed = dateTimePolicy.setDateTimeChangeEnabled(isAllowed);
                if (!isDateTimeAllowed) {
                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set allow date time change to " + isAllowed);
                }
            } else {
                isDateTimeAllowed = true;
            }
            return isDateTimeAllowed;
        }

        public List<String> getBlackListedWifiSsids() {
            return wifiPolicy.getBlackListedWifiSsids();
        }

        /**
         * Two stages that both follow isEnabled: certificate validation at install, then
         * certificate failure notifications. The notification stage runs only if the first stage
         * succeeded, so a failed validation change leaves notifications untouched. Example:
         * validation already on, notifications off and isEnabled true calls only
         * setCertificateFailureNotification(true).
         */
        public boolean setCertificateValidationEnabled(boolean isEnabled) {
            boolean isSuccess = true;

            boolean isCertValidationEnabled = securityPolicy.isCertificateValidationAtInstallEnabled2();
            if (isCertValidationEnabled != isEnabled) {
                if (!securityPolicy.setCertificateValidationAtInstall(isEnabled)) {
                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to " + (isEnabled ? "enable" : "disable") + " validation of certificates");
                    isSuccess = false;
                }
            } else {
                logger.log(ReportLogger.debugLevel,PolicyEnforcer.class,"Validation of certificate has already been " + (isEnabled ? "enabled" : "disabled"));
            }

            if (isSuccess) {
                boolean isCertNotificationEnabled = securityPolicy.isCertificateFailureNotificationEnabled2();
                if (isCertNotificationEnabled != isEnabled) {
                    if (!securityPolicy.setCertificateFailureNotification(isEnabled)) {
                        logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to " + (!isEnabled ? "disable" : "enable") + " certificate failure notification");
                        isSuccess = false;
                    }
                } else {
                    logger.log(ReportLogger.debugLevel,PolicyEnforcer.class,"Certificate failure notification has been " + (!isEnabled ? "disabled" : "enabled"));
                }
            }

            return isSuccess;
        }

        /**
         * Reads the same entry 2 that setPasswordEnabledState writes.
         */
        public boolean isBiometricAuthEnabled(PasswordPolicyWrapper passwordPolicy) {

            return passwordPolicy.isBiometricAuthenticationEnabled(2);
        }


        /**
         * Shared pattern on cellular data: the setter's boolean becomes the result only when a
         * change is needed.
         */
        public boolean setCellularDataAllowed(boolean isAllowed) {

            boolean isCellularDataAllowed = restrictionPolicy.isCellularDataAllowed();
            if (isCellularDataAllowed != isAllowed) {
                isCellularDataAllowed = restrictionPolicy.setCellularData(isAllowed);
                if (!isCellularDataAllowed) {
                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set cellular data allowed to " + isAllowed);
                }
            } else {
                isCellularDataAllowed = true;
            }
            return isCellularDataAllowed;
        }

        /**
         * Like setIncomingMmsAllowed, this writes unconditionally and returns the wrapper's
         * result.
         */
        public boolean setOutgoingMmsAllowed(boolean isAllowed) {

            boolean isSuccess = phonePolicy.allowOutgoingMms(isAllowed);

            if (!isSuccess) {
                logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set allow outgoing MMS to "+isAllowed);
            }
            return isSuccess;
        }

        /**
         * Mirror of setMoveFilesToContainerAllowed, for moving files from the container to the
         * owner.
         */
        public boolean allowFileMoveToOwner(ContainerPolicyAdapter containerPolicy, boolean isAllowed) {

            boolean isMoveFileToPersonalAllowed = containerPolicy.isMoveFilesToOwnerAllowed();
            if (isMoveFileToPersonalAllowed != isAllowed) {
                isMoveFileToPersonalAllowed = containerPolicy.allowMoveFilesToOwner(isAllowed);
                if (!isMoveFileToPersonalAllowed) {
                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to allow moving files to owner to"+isAllowed);
                }
            } else {
                isMoveFileToPersonalAllowed = true;
            }
            return isMoveFileToPersonalAllowed;
        }

        public boolean setCameraAllowed(boolean isAllowed) {
            boolean isCameraAllowed = restrictionPolicy.isCameraEnabled();
            if (isCameraAllowed != isAllowed) {
                isCameraAllowed = restrictionPolicy.setCameraState(isAllowed);
                if (!isCameraAllowed) {
                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set cameraState to " + isAllowed);
                }
            } else {
                isCameraAllowed = true;
            }
            return isCameraAllowed;
        }

        public boolean isIncomingMmsAllowed() {

            return phonePolicy.isIncomingMmsAllowed2();
        }

        public boolean isOutgoingMmsAllowed() {

            return phonePolicy.isOutgoingMmsAllowed();
        }

        /**
         * The current value is read per package and sync type, but the setter takes a list, so the
         * single package is wrapped in a one-element list.
         */
        public boolean applyDataSyncPolicy(ContainerPolicyAdapter containerPolicy, String packageName, String type, boolean isEnabled) {
            boolean isAllowChangeDataSyncPolicy = containerPolicy.getAllowChangeDataSyncPolicy(packageName, type);

            if (isAllowChangeDataSyncPolicy != isEnabled) {
                List<String> packageNamesList = new ArrayList<>(1);
                packageNamesList.add(packageName);
                isAllowChangeDataSyncPolicy = containerPolicy.setAllowChangeDataSyncPolicy(packageNamesList, type, isEnabled);

                if (!isAllowChangeDataSyncPolicy) {
                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set 'allow change data Sync policy', " + packageNamesList + ", " + type + " to " + isEnabled);
                }
            } else {
                isAllowChangeDataSyncPolicy = true;
            }
            return isAllowChangeDataSyncPolicy;
        }

        /**
         * Reports whether the face service package is enabled, which is separate from
         * isBiometricAvailable's check of the supported biometric list.
         */
        public boolean isFacialAuthAvailable() {
            return appPolicy.getApplicationStateEnabled("com.samsung.android.bio.face.service");
        }

        public boolean setBeamAllowed(Context context, boolean isAllowed) {
            boolean isBeamAllowed;
            // When NFC is absent the && short-circuits, so Beam is never queried and the result is
            // true.
            if (isNfcAvailable(context) && restrictionPolicy.isAndroidBeamAllowed() != isAllowed) {
                isBeamAllowed = restrictionPolicy.allowAndroidBeam(isAllowed);
                if (!isBeamAllowed) {
                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set Beam allowed to " + isAllowed);
                }
            } else {
                isBeamAllowed = true;
            }
            return isBeamAllowed;
        }

        /**
         * Makes the device whitelist match the parsed JSON list. A parse error returns false
         * before any device call. An empty list is delegated to setExternalStorageState, with this
         * method passing the current enabled flag and whether the whitelist is empty.
         */
        public boolean setExternalStorageWhitelist(ContainerConfigurationPolicyWrapper miscPolicy, String jsonAllowedSet) {
            List<String> packagesToBeAdded = new ArrayList<>();

            try {
                packagesToBeAdded.addAll(ConfigUtils.parseJsonStringList(jsonAllowedSet));
            } catch (org.json.JSONException e) {
                logger.log(ReportLogger.errorLevel,PolicyEnforcer.class,"Failed to convert the list of applications permitted to access external storage", e);
                return false;
            }

            boolean isEnabled = miscPolicy.isExternalStorageEnabled();

            List<String> currentList = miscPolicy.getExternalStorageWhiteListPackages();

            // If the list is empty, it should be configured empty and the external storage aspect should be disabled (unless already disabled)
            if(packagesToBeAdded.isEmpty()) {
                logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,"No apps should be permitted to access external storage and external storage should be disabled");
                return setExternalStorageState(miscPolicy, isEnabled, currentList.isEmpty());
            }

            // A non-empty list needs storage on, so storage is enabled first; a failure stops
            // before the whitelist is touched.
            if(!isEnabled) {
                logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,"Enabling external storage");
                if(!miscPolicy.enableExternalStorage(true)) {
                    logger.log(ReportLogger.errorLevel,PolicyEnforcer.class,"Failed to enable external storage");
                    return false;
                }
            }

            // remove elements already in the list
            packagesToBeAdded.removeIf(currentList::remove);

            // After removeIf, entries present in both lists have been dropped from both, so
            // packagesToBeAdded holds only new packages and currentList only stale ones. Example:
            // desired [a, b] and current [b, c] leave a to add and c to remove. Additions run
            // before removals, and the first failure returns false, keeping the changes already
            // made.
            for(String packageName: packagesToBeAdded) {
                logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,"Adding package " + packageName + " to external storage white list");
                if(!miscPolicy.addExternalStoragePackage(packageName, new Signature[0])) {
                    logger.log(ReportLogger.errorLevel,PolicyEnforcer.class,"Failed to add package " + packageName + " to external storage white list");
                    return false;
                }
            }

            for(String packageName: currentList) {
                logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,"Removing package " + packageName + " from external storage white list");
                if(!miscPolicy.removeExternalStoragePackage(packageName)) {
                    logger.log(ReportLogger.errorLevel,PolicyEnforcer.class,"Failed to remove package " + packageName + " from external storage white list");
                    return false;
                }
            }

            return true;
        }

        /**
         * Compares the untruncated text using TextUtils.equals, which treats two nulls as equal. A
         * stored value that was truncated therefore differs from its longer request, which is
         * truncated and sent again.
         */
        public boolean setDisclaimerText(String text) {

            if (TextUtils.equals(phonePolicy.getDisclaimerText(), text)) {
                logger.log(ReportLogger.infoLevel,PolicyEnforcer.class,"Existing disclaimer text \""+ text+"\" is equal to new, no need to update");
                return true;
            }

            // make sure we only send 30 characters
            if(text != null && text.codePointCount(0,text.length()) > 30 ) {
                // Cuts by code points, not chars, so a surrogate pair is never split. Example: a
                // 35-code-point string keeps its first 30 code points, which may be more than 30
                // chars.
                text = text.substring(0,text.offsetByCodePoints(0,30));
            }

            // A null text reaches the wrapper unchanged.
            boolean result = phonePolicy.setDisclaimerText(text);

            if(!result) {
                logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set disclaimer text: " + text);
            }

            return result;
        }

        /**
         * Shared pattern on Bluetooth discoverability: isSuccess first holds the current state,
         * then the setter's result.
         */
        public boolean setBluetoothDiscoverableState(BluetoothPolicyWrapper bluetoothPolicy, boolean isAllowed) {

            boolean isSuccess = bluetoothPolicy.isDiscoverableEnabled2();
            if (isSuccess != isAllowed) {
                isSuccess = bluetoothPolicy.setDiscoverableState(isAllowed);
                if(!isSuccess) {
                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set bluetooth discoverable state to " + isAllowed);
                }
            } else {
                isSuccess = true;
            }
            return isSuccess;
        }

        /**
         * Parsing happens before clearing, so malformed JSON leaves the current blacklist in place
         * and returns false. The result of the clear is not checked. An empty JSON list therefore
         * just empties the blacklist and returns true; otherwise the result is that of adding the
         * parsed SSIDs.
         */
        public boolean setBlacklistedWifiNetworks(String blackListedWifisJsonString) {

            try {
                List<String> blackListedListWifiSsids = ConfigUtils.parseJsonStringList(blackListedWifisJsonString);
                wifiPolicy.clearWifiSsidsFromBlackList();
                return blackListedListWifiSsids.isEmpty() || wifiPolicy.addWifiSsidsToBlackList(blackListedListWifiSsids);
            } catch (org.json.JSONException e){
                logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Fails to parse blacklisted wifi networks",e);
            }
            return false;
        }

        /**
         * A negative target is rejected with a warning and returns false, but only when it differs
         * from the current value. Example: current 2 and target -1 return false with no device
         * call, while current 0 and target 0 return true without calling the setter.
         */
        public boolean setMinimumChangedCharacters(PasswordPolicyWrapper passwordPolicy, int expectedMinimum) {

            boolean isSuccess = false;

            int passwordMinChanges = passwordPolicy.getMinimumCharacterChangeLength();
            if (passwordMinChanges != expectedMinimum) {
                if (expectedMinimum < 0) {
                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Invalid minimum number of changed characters : " + expectedMinimum);
                }
                else {
                    isSuccess = passwordPolicy.setMinimumCharacterChangeLength(expectedMinimum);
                }
            } else {
                isSuccess = true;
            }
            return isSuccess;
        }

        /**
         * There is no range check here, unlike setMinimumChangedCharacters; any differing value,
         * including the 0 sent by AfwPolicies.reset, goes straight to the setter.
         */
        public boolean setMaxNumericSequenceLength(PasswordPolicyWrapper passwordPolicy, int expectedSequenceLength) {

            boolean isSuccess = false;
            int currentLength = passwordPolicy.getMaximumNumericSequenceLength();

            if(currentLength != expectedSequenceLength) {
                isSuccess = passwordPolicy.setMaximumNumericSequenceLength(expectedSequenceLength);
                if (!isSuccess) {
                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set maximum numeric sequence length to "+expectedSequenceLength);
                }
            } else {
                isSuccess = true;
            }

            return isSuccess;
        }

        /**
         * Same flow as setMaxNumericSequenceLength, applied to the maximum character sequence
         * length.
         */
        public boolean setMaxCharacterSequenceLength(PasswordPolicyWrapper passwordPolicy, int expectedSequenceLength) {

            boolean isSuccess = false;
            int currentLength = passwordPolicy.getMaximumCharacterSequenceLength();

            if(currentLength != expectedSequenceLength) {
                isSuccess = passwordPolicy.setMaximumCharacterSequenceLength(expectedSequenceLength);
                if (!isSuccess) {
                    logger.log(ReportLogger.warningLevel,PolicyEnforcer.class,"Failed to set maximum character sequence length to "+expectedSequenceLength);
                }
            } else {
                isSuccess = true;
            }

            return isSuccess;
        }
}
