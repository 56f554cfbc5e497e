/*
 * Handles the workspace enable command. On a managed device with a premium license whose stored
 * lock state is LOCKED, it moves the state to UNLOCKED. Where the server supports hard lock, it
 * also resends the device capabilities and advances the state to UNLOCKED_NEW_CAP_SENT once that
 * upload succeeds. It then removes the admin disable reason and, for a non-compliant device in one
 * of three container types, reconfigures all VPN profiles. An EmaException from any step is logged
 * and returned as an error result.
 */
package app.command;

import android.content.Context;
import android.util.Pair;

import com.garrobex.ema.service.core.applications.WorkspaceManager;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.brarovia.mdm.v1.dto.CommandPerimeterEnable;

import compliance.ComplianceHandler;

import activation.VpnProfileManager;

import deviceinfo.DeviceInfoManager;
import deviceinfo.DeviceReporter;
import deviceinfo.SendInfoResult;
import deviceinfo.DeviceInfoResult;

import java.util.ArrayList;
import java.util.List;

import app.config.KnoxLicenseException;

import z.EmaException;

import logging.ReportLogger;

public class EnableWorkspaceCommandHandler extends CommandBase {
    private final CommandPerimeterEnable command;
    private final Db database;
    private final ComplianceHandler complianceHandler;
    private final DeviceInfoManager deviceInfoSender;
    private final VpnProfileManager vpnProfileManager;
    private final WorkspaceManager workspaceManager;

    EnableWorkspaceCommandHandler(Context context, CommandPerimeterEnable command, Db database, ComplianceHandler complianceHandler, DeviceInfoManager deviceInfoSender, VpnProfileManager vpnProfileManager, WorkspaceManager workspaceManager) {
        super(command.getUri());
        this.command = command;
        this.database = database;
        this.complianceHandler = complianceHandler;
        this.deviceInfoSender = deviceInfoSender;
        this.vpnProfileManager = vpnProfileManager;
        this.workspaceManager = workspaceManager;
    }

    @Override
    public String getCommandName() {
        return "EnableWorkspaceCommand";
    }

    @Override
    public CommandResult performCommand() {
        CommandResult commandResult = new CommandResult(command.getUri(), getCommandName());

        try {
            MiscDataProfile miscProfile = (MiscDataProfile)database.loadProfile(DbEnum.MISC_DATA);
            String containerType = database.getDirectBootManagementType();
            KnoxLicenseKeyType knoxLicense = ((DirectBootProfile)database.loadProfile(DbEnum.DIRECT_BOOT_DATA)).getKnoxLicenseType();

            if (ManagementModes.isAfwManaged(containerType) && KnoxLicenseKeyType.isPremium(knoxLicense)) {
                // Only LOCKED is acted on. UNLOCKED and UNLOCKED_NEW_CAP_SENT pass through
                // unchanged, so a repeated enable command does not resend capabilities.
                if (miscProfile.getLegacyWorkspaceLockStatus() == MiscDataProfile.WorkspaceLockState.LOCKED) {
                    logger.log(ReportLogger.debugLevel, EnableWorkspaceCommandHandler.class, "Setting the flag indicating AE Workspace is soft-unlocked");
                    miscProfile.setLegacyWorkspaceLockStatus(MiscDataProfile.WorkspaceLockState.UNLOCKED);
                    // UNLOCKED is saved before the capability upload, so it persists even if the
                    // upload fails or throws.
                    database.saveProfile(miscProfile);
                    ServerCapabilitiesProfile serverCap = (ServerCapabilitiesProfile)database.getProfile(DbEnum.SERVER_CAPABILITIES);

                    if (serverCap.isKnoxWorkspaceHardLockSupported()) {
                        // Report the device capabilities again and record when they were sent successfully
                        List<DeviceReporter.InfoType> dataTypes = new ArrayList<>();
                        dataTypes.add(DeviceReporter.InfoType.DEVICE_CAPABILITIES);
                        Pair<Boolean, DeviceInfoResult> result = deviceInfoSender.sendInfo(dataTypes);

                        // Only the result code is checked here, not the pair's boolean. A SUCCESS
                        // code moves the state to UNLOCKED_NEW_CAP_SENT, and any other code leaves
                        // it UNLOCKED. The disable command needs UNLOCKED_NEW_CAP_SENT, together
                        // with hard lock support, to skip recording a soft lock.
                        if (result.second.getResultCode() == SendInfoResult.ResultCode.SUCCESS) {
                            miscProfile.setLegacyWorkspaceLockStatus(MiscDataProfile.WorkspaceLockState.UNLOCKED_NEW_CAP_SENT);
                            database.saveProfile(miscProfile);
                        }
                    }
                }
            }

            // The admin reason is removed on every path that reaches here, whether or not the lock
            // state was changed above.
            workspaceManager.removeDisableReason(WorkspaceManager.DisableReason.ADMIN);

            // VPN profiles are reconfigured only when the device is non-compliant and the
            // management type matches one of the three names, compared ignoring case. Compliant
            // devices and other types skip this step.
            if (!complianceHandler.isDeviceCompliant()) {
                if ("KNOX_DUAL_SPACE".equalsIgnoreCase(containerType) ||
                        "KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(containerType) ||
                        "KNOX_USER_PRIVACY".equalsIgnoreCase(containerType)) {
                    // Non-compliant Knox container: reconfigure the VPN
                    vpnProfileManager.reconfigureAllVpnProfiles();
                }
            }

            commandResult.markSuccess();
        }
        catch (EmaException e) {
            commandResult.markError(e.getMessage());
            logger.logException(e);
        }

        return commandResult;
    }
}
