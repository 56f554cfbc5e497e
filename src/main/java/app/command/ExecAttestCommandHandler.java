/*
 * Handles an attestation command for the provider chosen at construction. It reads a nonce and an
 * optional project id from the command properties, records in the direct boot profile which
 * provider was triggered, and asks the restriction manager for attestation. The returned error
 * code is mapped to a result with a message, and on success the token is placed in the result
 * extras under "BlobData". Some outcomes also set a flag in the misc data profile and schedule a
 * poll job that waits for Google Play services or the Play Store to be updated.
 */
package app.command;

import android.text.TextUtils;

import app.jobs.JobScheduler;
import app.jobs.JobType;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mdm.v1.dto.CommandGeneric;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.ItemValue;
import com.brarovia.mdm.v1.dto.LongValue;

import z.AttestationManager;
import z.AttestationResult;
import z.EmaException;

import logging.ReportLogger;

public class ExecAttestCommandHandler extends CommandBase {

    private final CommandGeneric command;
    private final AttestationManager.Provider attestType;
    private final JobScheduler jobScheduler;
    private final PlatformManager platformManager;
    private final Db database;

    ExecAttestCommandHandler(CommandGeneric command, AttestationManager.Provider attestType, JobScheduler jobScheduler, PlatformManager platformManager, Db database) {
        super(command.getUri());
        this.command = command;
        this.attestType = attestType;
        this.jobScheduler = jobScheduler;
        this.platformManager = platformManager;
        this.database = database;
    }

    /**
     * The success path stores the attestation token here. The empty-nonce and exception paths
     * store an empty string.
     */
    private void setBlobData(String data, CommandResult commandResult) {
        commandResult.getExtras().putString("BlobData", data);
    }

    @Override
    public String getCommandName() {
        return "ExecAttestCommand";
    }

    @Override
    public CommandResult performCommand() {
        CommandResult result = new CommandResult(this.command.getUri(), this.getCommandName());
        putIdentifiers(result.getExtras(), this.command);
        // The nonce stays null and the project id stays 0 when properties are missing or lack
        // those ids. Because the loop never breaks, the last matching item wins when an id
        // repeats.
        String nonce = null;
        long cloudProjectId = 0L;
        ItemList props = this.command.getProperties();
        if (props != null && !props.getItem().isEmpty()) {
            for (final ConfigItem item : props.getItem()) {
                if (item.getItemId().equals("nonce")) {
                    nonce = BDMIUtils.getItemValueString(item);
                }
                else if (item.getItemId().equals("projectId")) {
                    final ItemValue itemValue = item.getItemValue();
                    // Only an exact LongValue class is read. Any other value type, subclasses
                    // included, is logged as invalid and leaves the project id at 0.
                    if (itemValue.getClass() == LongValue.class) {
                        cloudProjectId = ((LongValue) itemValue).getValue();
                    }
                    else {
                        final String itemString = BDMIUtils.getItemValueString(item);
                        logger.log(ReportLogger.warningLevel, ExecAttestCommandHandler.class,
                            "Invalid projectId = " + itemString);
                    }
                }
            }
        }
        try {
            logger.log(ReportLogger.debugLevel, ExecAttestCommandHandler.class,
                String.format("Starting %s attestation request with %s",
                String.valueOf(this.attestType), nonce));

            // TextUtils.isEmpty is true for both null and "", so a missing nonce takes the error
            // branch below.
            if (!TextUtils.isEmpty(nonce)) {
                DirectBootProfile dbProfile = (DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA);
                // The flag becomes true for SAFETY_NET and false for PLAY_INTEGRITY. Any other
                // provider leaves it as stored, yet the profile is still saved.
                if (this.attestType == AttestationManager.Provider.SAFETY_NET) {
                    dbProfile.setSafetyNetAttestationTriggered(true);
                } else if (this.attestType == AttestationManager.Provider.PLAY_INTEGRITY) {
                    dbProfile.setSafetyNetAttestationTriggered(false);
                }
                database.saveProfile(dbProfile);

                // The provider is mapped to the container attestation type by constant name, so
                // both enums must share names. Otherwise valueOf throws IllegalArgumentException,
                // which the EmaException handler does not catch.
                AttestationResult aR = this.platformManager.getRestrictionManager().requestAttestation(z.ContainerOperations.AttestationType.valueOf(this.attestType.name()), nonce, cloudProjectId);
                logger.log(ReportLogger.debugLevel, ExecAttestCommandHandler.class, "Result of attestation process is " + aR.errorCode);
                // The provider's own message is passed on only when the code is the unknown-error
                // code and the message is non-empty. Any other combination is checked against the
                // later codes.
                if (aR.errorCode == ErrorCode.ERROR_ATTESTATION_UNKNOWN.getValue() && !TextUtils.isEmpty(aR.errorMessage)) {
                    // cannot request attestation, pass on the reported error message
                    result.markErrorWithCode(aR.errorCode, aR.errorMessage);
                }
                else if (aR.errorCode == ErrorCode.ERROR_GOOGLE_PLAY_STORE_OUTDATED.getValue()) {
                    result.markErrorWithCode(aR.errorCode, "Google Play Store is outdated on the device");
                }
                else if (aR.errorCode == ErrorCode.ERROR_GOOGLE_PLAY_SERVICES_OUTDATED.getValue()) {
                    result.markErrorWithCode(aR.errorCode, "Google Play services is outdated on the device");

                    // store values in DB
                    MiscDataProfile miscData = (MiscDataProfile) database.getProfile(DbEnum.MISC_DATA);
                    miscData.setSafetyNetAttestationStarted(true);
                    database.saveProfile(miscData);

                    // schedule job to wait for the play services to be updated
                    jobScheduler.schedulePoll(JobType.PLAY_SERVICES_UPDATE_NAG_POLL);
                }
                else if (aR.errorCode == ErrorCode.NO_ERROR.getValue()) {
                    result.markSuccess();
                    this.setBlobData(aR.attestationToken, result);
                }
                else {
                    result.markErrorWithCode(aR.errorCode, "failed to retrieve the attestation data");
                }

                // This check runs after the result is set, whatever the error code was, so even a
                // successful PLAY_INTEGRITY result can schedule the Play Store poll. Only positive
                // versions below 83310000 count: 83000000 triggers the poll, while 83310000 or 0
                // do not.
                if (this.attestType == AttestationManager.Provider.PLAY_INTEGRITY) {
                    long playVersionCode = aR.playVersionCode;
                    if (playVersionCode > 0 && playVersionCode < 83310000L) {
                        // store values in DB
                        MiscDataProfile miscData = (MiscDataProfile) database.getProfile(DbEnum.MISC_DATA);
                        miscData.setPlayIntegrityAttestationStarted(true);
                        database.saveProfile(miscData);

                        // schedule job to wait for the play store to be updated
                        jobScheduler.schedulePoll(JobType.PLAY_STORE_UPDATE_NAG_POLL);
                    }
                }
            }
            else {
                logger.log(ReportLogger.errorLevel, ExecAttestCommandHandler.class, "Empty nonce from server");
                // With an empty nonce, no attestation is requested and the direct boot profile is
                // left unchanged.
                result.markErrorWithCode(ErrorCode.ERROR_ATTESTATION_INVALID_NONCE.getValue(), "Empty nonce from server");
                this.setBlobData("", result);
            }
        }
        catch (EmaException ema) {
            // An EmaException from profile access or the attestation request ends in an error
            // result with an empty blob. Profile changes already saved stay saved.
            logger.logException(ema);
            result.markError(ema.getMessage());
            this.setBlobData("", result);
        }

        return result;
    }

}
