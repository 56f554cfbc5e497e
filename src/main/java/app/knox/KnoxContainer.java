/*
 * Creates, configures and removes a Samsung Knox container through KnoxContainerManager, blocking
 * the calling thread until a result is handed over or fifteen minutes pass. createContainer may
 * first clone the chosen base configuration type into a new type named by a random UUID. That type
 * carries the supplied password, biometric, data-sync and wallpaper settings. createContainer then
 * starts creation and waits on the class monitor until setPendingContainerId is called. The static
 * pendingContainerId and containerResultReady fields are the handoff between that call and the
 * waiting thread, so clearContainerResult must run before a receiver is registered and
 * waitForContainerResult after it. Once containerId is set, applyPolicy and onMessage act on that
 * container through lazily built policy wrappers, and destroy removes it and then calls reset.
 */
package app.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import app.device2.ConfigUtils;
import app.device2.TimeUnits;
import app.device2.Utils;

import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.ContainerConfigurationPolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.KnoxConfigurationTypeWrapper;
import app.knox.policy.KnoxManagerWrapper;
import app.knox.policy.PasswordPolicyWrapper;
import app.knox.policy.RestrictionPolicyAdapter;

import app.container.ContainerCreationException;
import app.container.ContainerException;

import com.garrobex.ema.service.platform.knox.event.KnoxContainerCreationReceiver;
import com.garrobex.ema.service.platform.knox.event.KnoxContainerRemovalReceiver;
import com.garrobex.emalib.util.ErrorCode;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.container.KnoxContainerManager;

import m0.KnoxSupport;
import logging.ReportLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public class KnoxContainer extends NoOpKnoxContainer {
    private static final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Static because the result arrives through the static setPendingContainerId, which has no
     * instance; -1 means no container id has been reported. It is written under the class monitor.
     */
    private static int pendingContainerId = -1;
    /**
     * Set to true only by setPendingContainerId and to false only by clearContainerResult. The
     * wait loop tests it before each wait, so a result handed over before the wait starts is still
     * seen, and a wakeup without it just waits again.
     */
    private static boolean containerResultReady = false;
    private final Context context;
    private final ComponentName adminComponent;
    /**
     * -1 means no container is bound: destroy returns at once and getState reports -1.
     */
    private int containerId = -1;
    /**
     * Each wrapper is bound to the containerId current when it was built, and only reset drops it.
     */
    private ApplicationPolicyWrapper applicationPolicy = null;
    private ContainerConfigurationPolicyWrapper containerConfigPolicy = null;

    public KnoxContainer(Context context, ComponentName adminComponent) {
        this.context = context;
        this.adminComponent = adminComponent;
    }

    /**
     * The deadline is fixed once, so the remaining time shrinks across wakeups that find no
     * result. For example, a wakeup after 5 minutes without the flag waits only the remaining 10.
     * On timeout or interrupt it simply returns, leaving pendingContainerId at -1 from
     * clearContainerResult, which callers read as no result.
     */
    private static void waitForContainerResult() {
        synchronized (KnoxContainer.class) {
            try {
                long deadline = System.currentTimeMillis() + 15 * 60 * 1000; // Wait 15 minutes
                long remaining = deadline - System.currentTimeMillis();
                while (!containerResultReady && remaining > 0) {
                    KnoxContainer.class.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            } catch (InterruptedException ex) {
                logger.logException(ex);
            }
        }
    }

    private int getPendingContainerId() {
        return pendingContainerId;
    }

    /**
     * Must run before a receiver is registered. Otherwise a ready flag left by an earlier create
     * or destroy would let the next wait return at once with a stale id.
     */
    private static void clearContainerResult() {
        synchronized (KnoxContainer.class) {
            containerResultReady = false;
            pendingContainerId = -1;
        }
    }

    /**
     * Built once from the containerId current at the first call; later id changes do not rebuild
     * it, only reset() drops it.
     */
    private ContainerConfigurationPolicyWrapper getContainerConfigurationPolicy() {
        if (containerConfigPolicy == null) {
            KnoxManagerWrapper knoxManager = KnoxManagerWrapper.wrapInstance(context);
            KnoxContainerManager km = knoxManager.getKnoxContainerManager(containerId);
            containerConfigPolicy = new ContainerConfigurationPolicyWrapper(km.getContainerConfigurationPolicy());
        }
        return containerConfigPolicy;
    }

    /**
     * Returns baseConfig unchanged when knoxPolicies is empty. Otherwise it clones that type under
     * a new name, applies each policy with a default for absent keys, registers the type and
     * returns the new name for createContainer. Counts and the lock delay default to 0, most flags
     * to false, and the two biometric enables to true. Throws ContainerCreationException if the
     * type cannot be added; knoxPolicies must not be null.
     */
    private String addCustomConfigurationType(String baseConfig, Map<String, String> knoxPolicies, String wallpaperImageFilePath) throws ContainerCreationException {
        // Add a custom object on to KnoxContainerManager with the same settings as baseConfig
        // The custom object includes a new configuration type and also additional container configuration policy data
        String customConfig = baseConfig;
        if (!knoxPolicies.isEmpty()) {
            String defaultPasswordQuality = knoxPolicies.get("password.quality.container");
            DeviceManagerWrapper deviceManager = new DeviceManagerWrapper(context);
            int passwordQuality = KnoxSupport.getPasswordQuality(defaultPasswordQuality);
            int passwordMinLength = ConfigUtils.getIntOrDefault(knoxPolicies, "set.password.length.container", 0);
            long maximumTimeToLock = ConfigUtils.getLongOrDefault(knoxPolicies, "set.password.inactivity.lock.delay.container", 0L);
            // The policy value is in milliseconds and is converted to seconds, e.g. 300000 becomes
            // 300.
            int maximumTimeToLockInSec = (int) TimeUnits.millisToSeconds(maximumTimeToLock);

            KnoxConfigurationTypeWrapper origConfig = new KnoxConfigurationTypeWrapper(KnoxContainerManager.getConfigurationTypeByName(baseConfig));
            // A fresh random name for each call, so repeated creations never reuse a type added
            // earlier.
            customConfig = UUID.randomUUID().toString();
            KnoxConfigurationTypeWrapper knoxConfig = new KnoxConfigurationTypeWrapper(origConfig.cloneConfiguration(customConfig));
            knoxConfig.setPasswordQuality(passwordQuality);
            knoxConfig.setPasswordMinimumLength(passwordMinLength);
            knoxConfig.setMaximumTimeToLock(maximumTimeToLockInSec);
            knoxConfig.setMaximumCharacterSequenceLength(ConfigUtils.getIntOrDefault(knoxPolicies, "set.maximum.character.sequence.length.container", 0));
            knoxConfig.setPasswordMinimumLowerCase(ConfigUtils.getIntOrDefault(knoxPolicies, "set.password.minimum.lower.case.container", 0));
            knoxConfig.setPasswordMinimumUpperCase(ConfigUtils.getIntOrDefault(knoxPolicies, "set.password.minimum.upper.case.container", 0));
            // In Knox min symbols + numbers should equal min non-letters
            if (passwordQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                int minNonLetters = ConfigUtils.getIntOrDefault(knoxPolicies, "set.min.password.complex.chars.container", 0);
                // The non-letter minimum is split so that symbols plus numbers equals it. For 5,
                // 5/2F is 2.5, which rounds to 3 symbols, leaving 2 numbers; 4 gives 2 and 2.
                int minSymbols = Math.round(minNonLetters / 2F);
                int minNumbers = minNonLetters - minSymbols;
                knoxConfig.setPasswordMinimumSymbols(minSymbols);
                knoxConfig.setPasswordMinimumNumeric(minNumbers);
            }
            // Biometric settings are applied only for types the device reports: type 1 when
            // Fingerprint is listed and type 2 when Iris is. Both blocks set multifactor
            // enforcement from the same key, so running both sets the same value twice.
            Map<Integer, String> biometricAuthenticationTypes = new PasswordPolicyWrapper(deviceManager.getPasswordPolicy()).getSupportedBiometricAuthentications2();
            if (biometricAuthenticationTypes != null && biometricAuthenticationTypes.containsValue("Fingerprint")) {
                knoxConfig.enforceMultifactorAuthentication(ConfigUtils.getBooleanOrDefault(knoxPolicies, "enforce.multifactor.authentication.container", false));
                knoxConfig.setBiometricAuthenticationEnabled(
                    1,
                    ConfigUtils.getBooleanOrDefault(knoxPolicies, "set.biometric.authentication.enabled.container", true)
                );
            }
            if (biometricAuthenticationTypes != null && biometricAuthenticationTypes.containsValue("Iris")) {
                knoxConfig.enforceMultifactorAuthentication(ConfigUtils.getBooleanOrDefault(knoxPolicies, "enforce.multifactor.authentication.container", false));
                knoxConfig.setBiometricAuthenticationEnabled(
                    2,
                    ConfigUtils.getBooleanOrDefault(knoxPolicies, "set.iris.authentication.enabled.container", true)
                );
            }

            // One list is reused and cleared before each category, so every call names a single
            // category. Notifications gets only the sanitize setting, while Calendar and Contacts
            // each get both export and import.
            List<String> categoryList = new ArrayList<>(1);

            categoryList.add("Notifications");
            knoxConfig.setAllowChangeDataSyncPolicy(categoryList, "knox-sanitize-data",
                    ConfigUtils.getBooleanOrDefault(knoxPolicies, "set.allow.change.data.sync.policy.notifications.sanitize.data.container", false));

            categoryList.clear();
            categoryList.add("Calendar");
            knoxConfig.setAllowChangeDataSyncPolicy(categoryList, "knox-export-data",
                    ConfigUtils.getBooleanOrDefault(knoxPolicies, "set.allow.change.data.sync.policy.calendar.export.data.container", false));
            knoxConfig.setAllowChangeDataSyncPolicy(categoryList, "knox-import-data",
                    ConfigUtils.getBooleanOrDefault(knoxPolicies, "set.allow.change.data.sync.policy.calendar.import.data.container", false));
            categoryList.clear();
            categoryList.add("Contacts");
            knoxConfig.setAllowChangeDataSyncPolicy(categoryList, "knox-export-data",
                    ConfigUtils.getBooleanOrDefault(knoxPolicies, "set.allow.change.data.sync.policy.contacts.export.data.container", false));
            knoxConfig.setAllowChangeDataSyncPolicy(categoryList, "knox-import-data",
                    ConfigUtils.getBooleanOrDefault(knoxPolicies, "set.allow.change.data.sync.policy.contacts.import.data.container", false));

            // Set wallpaper image only if a path to an image file is specified
            if (wallpaperImageFilePath != null) {
                knoxConfig.setCustomHomeScreenWallpaper(wallpaperImageFilePath);
                // Layout and customization are set only together with the wallpaper; without a
                // path the cloned type keeps the base type's values.
                knoxConfig.setContainerLayout(2);
                knoxConfig.setCustomizedContainerEnabled(true);
            }

            if (!KnoxContainerManager.addConfigurationType(context, knoxConfig.build())) {
                throw new ContainerCreationException(ErrorCode.ERROR_UNEXPECTED_INTERNAL, "Cannot add required custom container configuration type");
            }
        }

        return customConfig;
    }

    /**
     * Same lazy caching as getContainerConfigurationPolicy. If called before createContainer or
     * setContainerId, it stays bound to -1 until reset.
     */
    private ApplicationPolicyWrapper getApplicationPolicy() {
        if (applicationPolicy == null) {
            KnoxManagerWrapper knoxManager = KnoxManagerWrapper.wrapInstance(context);
            KnoxContainerManager km = knoxManager.getKnoxContainerManager(containerId);
            applicationPolicy = new ApplicationPolicyWrapper(km.getApplicationPolicy());
        }
        return applicationPolicy;
    }

    /**
     * Hands a result to the thread blocked in waitForContainerResult. The flag is set before
     * notify, so the woken waiter's loop exits. A value of -1 makes createContainer throw.
     */
    public static void setPendingContainerId(int newContainerId) {
        synchronized (KnoxContainer.class) {
            pendingContainerId = newContainerId;
            containerResultReady = true;
            KnoxContainer.class.notify();
        }
    }

    private void enableEmaInContainer() {
        boolean result = getApplicationPolicy().setEnableApplication("com.brarovia.mobilefusion.client");
        logger.log(ReportLogger.debugLevel, KnoxContainer.class, "Done executing API to Enabled EMA inside container, result " + result);
    }

    /**
     * Takes the id explicitly and builds its own manager instead of using the cached wrappers.
     * Failure is only logged, so container creation still succeeds.
     */
    private void disallowWallpaperChange(int containerId) {
        KnoxManagerWrapper knoxManager = KnoxManagerWrapper.wrapInstance(context);
        KnoxContainerManager km = knoxManager.getKnoxContainerManager(containerId);
        RestrictionPolicyAdapter restrictionAdapter = new RestrictionPolicyAdapter(km.getRestrictionPolicy());
        try {
            if (restrictionAdapter.allowWallpaperChange(false)) {
                logger.log(ReportLogger.infoLevel, KnoxContainer.class, "Disallowed the user to change the container wallpaper as it's set by admin");
            } else {
                logger.log(ReportLogger.warningLevel, KnoxContainer.class, "Failed to disallow the user to change the container wallpaper");
            }
        } catch (SecurityException e) {
            logger.log(ReportLogger.warningLevel, KnoxContainer.class, "Failed to disallow the user to change the container wallpaper.", e);
        }
    }

    /**
     * All existing cross-profile intent filters are cleared first, so after this call only the
     * filter for this one action remains.
     */
    private void setCrossProfileFilter(String crossProfileIntentFilterAction, int crossProfileFilterFlags) {
        IntentFilter intentFilter = new IntentFilter(crossProfileIntentFilterAction);
        getContainerConfigurationPolicy().clearCrossProfileIntentFilters(adminComponent);
        logger.log(ReportLogger.debugLevel, KnoxContainer.class, "Successfully cleared cross profile intent filters");
        getContainerConfigurationPolicy().addCrossProfileIntentFilter(adminComponent, intentFilter, crossProfileFilterFlags);
        logger.log(ReportLogger.debugLevel, KnoxContainer.class, "Successfully set the new cross profile intent filter for action: " + crossProfileIntentFilterAction + " with flags: " + crossProfileFilterFlags);

    }

    /**
     * Builds an AppIdentity for the client package from a fixed encoded signature and sets it as
     * the AfW proxy with proxy-flags 1. The result is only logged.
     */
    private void applyAfwProxy() {
        Signature androidSignature = new Signature(Base64.decode(Utils.decode("MIlCACAIAIT7FABkhi90AUAAM4DYVQEVZdbAF0MAMQNIMJF0MAMYNIMJMADABNBMBJZVMGM0CqSbDEAUAGACiKgClbyvO+DZNMbtNblk75/0YxxDYL/8PwpQEOZJPsQMw1YDGy+lpsCBVMv+pFgUp/Lo3tSe9z36zM1225zDSqTjsIAAM0CqSbDEBUAGAf7vE8+CLbp88x9zCYbv8JrrLsz+r2/QdiGsdMvNa5HV2KK6qydCv5/tlQDG8GjHM1luA4rIXAkOfci6GyfiPjC0eKUT+xBJBvo8wuBEiglY/OyzE6mzW7Hk0f0PAIbRaJpfXk4bxXu3vHHKSneYRZ1+9Hhag9+zFdnARtmEKVMHB4AQBQ3IGSGABQDQ7rLAE0Za/pGfLfROECvMH3dFNQqrIk7u9t+cKtLo3NUYHbJ/+/bsuaqXdv0tZcVxRa567akEQC3fLgeeaY4uyQBQBDN4AQBQ3IGSGAfIu2lVTAVgMjxBaj0DxD3T0waj0DxT3TxwejlWSwDQDAwQQDFQBwGkqgNj8hEgBwgQCzBI"
                .getBytes()).getData(), Base64.NO_WRAP));

        logger.log(ReportLogger.verboseLevel, KnoxContainer.class, "Creating AppIdentity for package com.brarovia.mobilefusion.client with signature " + androidSignature.toCharsString());
        AppIdentity appIdentity = new AppIdentity("com.brarovia.mobilefusion.client", androidSignature.toCharsString());
        Bundle proxyData = new Bundle();
        proxyData.putInt("proxy-flags", 1);
        int result = getApplicationPolicy().setAfWProxy(true, appIdentity, proxyData);
        logger.log(ReportLogger.debugLevel, KnoxContainer.class, "Done executing API to apply AFW Proxy with result " + result);
    }

    @Override
    public void destroy() throws ContainerException {
        if (containerId == -1) return;

        final KnoxContainerRemovalReceiver removalReceiver = new KnoxContainerRemovalReceiver(containerId, context);
        // Cleared before the receiver is registered, so only a result arriving for this removal
        // ends the wait.
        clearContainerResult();
        removalReceiver.register();
        try {
            logger.log(ReportLogger.debugLevel, KnoxContainer.class, "calling KCM.rC: " + containerId);
            int result = KnoxContainerManager.removeContainer(containerId);
            if (result == 0) {
                // reset runs once the wait returns, whether a result was handed over or the time
                // ran out.
                waitForContainerResult();
                logger.log(ReportLogger.infoLevel, KnoxContainer.class, "Knox container successfully removed for container Id = " + containerId);
                reset();
            } else {
                // On each failure path the receiver is unregistered before throwing, because no
                // result will follow.
                removalReceiver.unregister();
                throw new ContainerException("Cannot remove Knox container, error: " + result);
            }
        } catch (SecurityException ex) {
            removalReceiver.unregister();
            throw new ContainerException(ex.getMessage(), ex);
        }
    }

    @Override
    public void onMessage(String mk, String mv) {
        // Forwarded to the application policy of the currently bound container.
        getApplicationPolicy().onMessage(mk, mv);
    }

    @Override
    public void reset() {
        containerId = -1;
        applicationPolicy = null;
        containerConfigPolicy = null;
    }

    @Override
    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    @Override
    public int getState() {
        // The state is the container id itself, or -1 when none is bound.
        return containerId;
    }

    @Override
    public boolean isConnected() {
        return containerId == -1;
    }

    @Override
    public int createContainer(final boolean hasBlackBerry, final Map<String, String> knoxPolicies, String wallpaperFilePath) throws ContainerCreationException {
        try {
            String config = hasBlackBerry ? "knox-b2b-com" : "knox-b2b";

            logger.log(ReportLogger.debugLevel, KnoxContainer.class, "calling KCM.cC: " + config);
            logger.log(ReportLogger.debugLevel, KnoxContainer.class, "Creating container with KnoxConfigurationType and wallpaper path: " + wallpaperFilePath);

            config = addCustomConfigurationType(config, knoxPolicies, wallpaperFilePath);

            // A positive value is a request id; zero or a negative value is an error code from the
            // manager.
            int requestId = KnoxContainerManager.createContainer(config);

            if (requestId > 0) {
                logger.log(ReportLogger.infoLevel, KnoxContainer.class, "KNOX container creation started successfully.  RequestID = " + requestId);
                KnoxContainerCreationReceiver creationReceiver = new KnoxContainerCreationReceiver(requestId, context);
                clearContainerResult();
                creationReceiver.register();
                waitForContainerResult();

                // -1 here means either a failure was handed over or the fifteen-minute wait ran
                // out; both throw.
                if (getPendingContainerId() == -1) {
                    // Something has gone wrong
                    throw new ContainerCreationException(ErrorCode.ERROR_CONTAINER_CREATION_KNOX, "Error creating KNOX container for container request Id = " + requestId);
                }

                containerId = getPendingContainerId();
                logger.log(ReportLogger.infoLevel, KnoxContainer.class, "Knox container successfully created for container request Id = " + requestId + " status: " + getPendingContainerId());
                if (wallpaperFilePath != null) {
                    disallowWallpaperChange(containerId);
                }
            } else {
                ErrorCode errorCode = ErrorCode.ERROR_CONTAINER_CREATION_KNOX;
                // -1021 maps to the container-exists error code; any other non-positive result
                // maps to the generic creation error.
                if (requestId == -1021) {
                    errorCode = ErrorCode.ERROR_KNOX_CONTAINER_CREATION_FAILED_CONTAINER_EXIST;
                }
                throw new ContainerCreationException(errorCode, "Cannot create Knox container, error: " + requestId);
            }

            return containerId;
        } catch (SecurityException ex) {
            // SecurityException from the Knox calls is wrapped as an internal error;
            // ContainerCreationException from addCustomConfigurationType passes through unchanged.
            throw new ContainerCreationException(ErrorCode.ERROR_UNEXPECTED_INTERNAL, ex.getMessage(), ex);
        }
    }

    @Override
    public void applyPolicy(String crossProfileIntentFilterAction, int crossProfileFilterFlags) {
        applyAfwProxy();
        enableEmaInContainer();
        setCrossProfileFilter(crossProfileIntentFilterAction, crossProfileFilterFlags);
    }
}
