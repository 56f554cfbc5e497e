package com.garrobex.ema.service.core.enrollment;

import android.content.ComponentName;
import android.os.Bundle;

import activation.ActivationResult;
import app.ServiceContainer;
import app.device2.NetworkException;
import provisioning.ProvisioningHelper;
import afwaccount.PlayServicesUpdateBlocker;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.ui.task_manager.ReturnData;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.MdmException;

import java.util.HashMap;

/**
 * Runs a device activation. The activation-process mark is shared by every instance, so any caller
 * can ask whether an activation is under way.
 */
public class Enrollment {

    private static volatile boolean activationInProcess = false;

    public static boolean isActivationInProcess() {
        return activationInProcess;
    }

    public void setActivationProcessMark(boolean inProcess) {
        activationInProcess = inProcess;
    }

    /**
     * Completes a migration on the destination server: the device checks in there through the
     * session built from its new credentials. A refusal by the server becomes an unsuccessful
     * result with the server's message.
     */
    public ReturnData reEnrollment(MDMInterface session) throws NetworkException {
        try {
            session.performCheckIn();
            return new ReturnData(true);
        } catch (MdmException e) {
            return new ReturnData(false, e.getMessage());
        }
    }

    /**
     * Completes the platform activation begun by PlatformManager.startActivation, with the
     * enrolment data held in the Db. Returns false when a work profile or device owner was
     * provisioned, so the activation goes on there, and true when it goes on here.
     */
    public boolean activate(String managementType, boolean shouldMigrateAccount, boolean isSynchronousAuthLaunch, String nonce, boolean isCommonCriteria, boolean shouldSendCsrFromPO, long activationTime) throws provisioning.ProvisioningException, policy.PolicyException, app.config.InitializationException2, app.config.InvalidActivationException, app.config.ActivationException, app.config.ActivationNoWorkspacePasswordException {
        ServiceContainer container = ServiceContainer.getInstance();
        Db db = container.getDb();
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        // The device id is fetched only for full control and user privacy. Other types pass null.
        String goodDeviceId = null;
        if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType) || "AFW_USER_PRIVACY".equalsIgnoreCase(managementType)) {
            goodDeviceId = container.getGoodDynamicsActivation().requestGoodDeviceId(true);
        }
        Bundle extras = new ProvisioningHelper().buildProfileBundle(db);
        if (activationTime != -1) {
            extras.putLong("LT", activationTime);
        }
        ActivationResult result = container.getPlatformManager().completeActivation(null, enrolProfile.getUserGoogleId(),
                directBootProfile.getToken(), new HashMap<>(), null, shouldMigrateAccount, isSynchronousAuthLaunch,
                nonce, isCommonCriteria, extras, shouldSendCsrFromPO, goodDeviceId);
        // A created Knox container's id is kept, so the platform takes it up again on the next start.
        if (result.getContainerId() != -1) {
            directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
            directBootProfile.setKnoxContainerId(result.getContainerId());
            db.saveProfile(directBootProfile);
        }
        return !result.isProvisioned();
    }

    /**
     * Marks the platform activated once the workspace password is set, moving the key stores to
     * the new provider unless they came with the certificate response.
     */
    public void activateContinuePostPassword(String managementType, boolean moveKeyStores) throws prefs.SecurePrefsException, errors.ActivationException {
        ServiceContainer container = ServiceContainer.getInstance();
        container.createEnrollmentExecutor().markPlatformActivated(managementType, !moveKeyStores, container.getPlatformManager());
    }

    /**
     * Waits until the user has set a sufficient Knox workspace password.
     */
    public void waitForKnoxPassword(String managementType) throws policy.PolicyException, app.config.ActivationException, app.config.ActivationNoWorkspacePasswordException {
        ServiceContainer.getInstance().getPlatformManager().waitForWorkspacePassword();
    }

    /**
     * Stops Google Play from updating Play services while an activation started from the setup
     * wizard runs.
     */
    public void blockGooglePlayUpdates(boolean startedFromWizard) {
        if (startedFromWizard) {
            createPlayServicesUpdateBlocker().blockUpdates();
        }
    }

    /**
     * Lets Google Play update Play services again after an activation started from the setup wizard.
     */
    public void restorePlayServicesUpdates(boolean startedFromWizard) {
        if (startedFromWizard) {
            createPlayServicesUpdateBlocker().restoreUpdates();
        }
    }

    private PlayServicesUpdateBlocker createPlayServicesUpdateBlocker() {
        PlatformManager platformManager = ServiceContainer.getInstance().getPlatformManager();
        return new PlayServicesUpdateBlocker(platformManager.getContext(), new ComponentName(platformManager.getContext(),
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
    }

    /**
     * Second phase of a full control activation, run by the device owner: creates the work profile,
     * handing it the key stores and activation data from the extras.
     */
    public void afwFullControlPhaseTwo(Bundle extras, long activationTime) throws provisioning.ProvisioningException, app.config.ActivationException, account.AccountException {
        Db db = ServiceContainer.getInstance().getDb();
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        if (activationTime != -1) {
            extras.putLong("LT", activationTime);
        }
        ServiceContainer.getInstance().getPlatformManager().prepareEnrollment(extras.getString("NONCE"),
                extras.getString("personalGoodDeviceId"), extras.getBoolean("isCommonCriteria"),
                extras.getBoolean("isSynchronousAuthLaunch", false), extras.getBoolean("shouldSendCsrFromPO"),
                directBootProfile.getAfwDomainType(), enrolProfile.getUserGoogleId(), directBootProfile.getToken(),
                extras.getString("client.keystore"), extras.getString("client.truststore"), extras);
    }
}
