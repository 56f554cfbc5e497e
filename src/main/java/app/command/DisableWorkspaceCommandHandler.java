/*
 * Handles the workspace disable command. It first disables the workspace with the admin reason,
 * then uses the stored management type, license type, server capabilities and lock state to decide
 * whether to record a soft lock. After that it saves the misc data profile. An EmaException from
 * any step is logged and turned into an error result.
 */
package app.command;

import com.garrobex.ema.service.core.applications.WorkspaceManager;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.brarovia.mdm.v1.dto.CommandPerimeterDisable;

import z.EmaException;

import logging.ReportLogger;

public class DisableWorkspaceCommandHandler extends CommandBase {
	private final CommandPerimeterDisable command;
	private final Db database;
	private final WorkspaceManager workspaceManager;

	DisableWorkspaceCommandHandler(CommandPerimeterDisable command, Db database, WorkspaceManager workspaceManager) {
		super(command.getUri());
		this.command = command;
		this.database = database;
		this.workspaceManager = workspaceManager;
	}

	@Override
	String getCommandName() {
		return "DisableWorkspaceCommand";
	}

	@Override
	public CommandResult performCommand() {
		CommandResult commandResult = new CommandResult(command.getUri(), getCommandName());

		try {
			// The workspace is disabled before any database read, so if a later read throws, the
			// workspace stays disabled even though the result reports an error.
			workspaceManager.disableWorkspace(WorkspaceManager.DisableReason.ADMIN);

			MiscDataProfile miscProfile = (MiscDataProfile)database.getProfile(DbEnum.MISC_DATA);
			String containerType = database.getDirectBootManagementType();
			KnoxLicenseKeyType knoxLicense = ((DirectBootProfile)database.loadProfile(DbEnum.DIRECT_BOOT_DATA)).getKnoxLicenseType();
			ServerCapabilitiesProfile serverCap = (ServerCapabilitiesProfile)database.getProfile(DbEnum.SERVER_CAPABILITIES);

			// The flag is set only for a managed device with a premium license, and then only when
			// the server lacks hard lock support or the stored state is anything other than
			// UNLOCKED_NEW_CAP_SENT. For example, such a device whose server supports hard lock
			// but whose state is UNLOCKED still becomes LOCKED.
			if (ManagementModes.isAfwManaged(containerType) && KnoxLicenseKeyType.isPremium(knoxLicense)
					&& (!serverCap.isKnoxWorkspaceHardLockSupported() ||
					miscProfile.getLegacyWorkspaceLockStatus() != MiscDataProfile.WorkspaceLockState.UNLOCKED_NEW_CAP_SENT)) {
				// Premium AE device without a confirmed hard lock capability: mark the workspace as soft-locked
				logger.log(ReportLogger.debugLevel, DisableWorkspaceCommandHandler.class, "Setting the flag indicating AE Workspace is soft-locked");
				miscProfile.setLegacyWorkspaceLockStatus(MiscDataProfile.WorkspaceLockState.LOCKED);
			}

			// The misc profile is saved on every path that gets this far, even when its lock state
			// was not changed.
			database.saveProfile(miscProfile);

			commandResult.markSuccess();
		}
		catch (EmaException e) {
			commandResult.markError(e.getMessage());
			logger.logException(e);
		}

		return commandResult;
	}
}
