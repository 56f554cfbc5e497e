/*
 * Turns a server command object into the handler that will carry it out, or into null when it must
 * not or cannot run. createHandler first asks canRun to screen the command. That screen rejects
 * null and, while the device is not yet secure, rejects every type outside the direct boot list.
 * An instanceof chain then picks a handler class and passes in the dependencies it needs from the
 * shared ServiceContainer. CommandGeneric is routed a second time, by its name string, so one wire
 * type can map to many handlers. Callers get either a ready CommandBase or null.
 */
package app.command;

import android.text.TextUtils;

import app.ServiceContainer;

import com.brarovia.mdm.v1.dto.Command;
import com.brarovia.mdm.v1.dto.CommandAppInstall;
import com.brarovia.mdm.v1.dto.CommandCreateLogSnapshot;
import com.brarovia.mdm.v1.dto.CommandDeleteLogSnapshot;
import com.brarovia.mdm.v1.dto.CommandDeviceBreach;
import com.brarovia.mdm.v1.dto.CommandDeviceLock;
import com.brarovia.mdm.v1.dto.CommandDeviceUnmanage;
import com.brarovia.mdm.v1.dto.CommandDeviceUnmanageWithText;
import com.brarovia.mdm.v1.dto.CommandDeviceWipe;
import com.brarovia.mdm.v1.dto.CommandGeneric;
import com.brarovia.mdm.v1.dto.CommandLicenceChangeNotification;
import com.brarovia.mdm.v1.dto.CommandPerimeterDisable;
import com.brarovia.mdm.v1.dto.CommandPerimeterEnable;
import com.brarovia.mdm.v1.dto.CommandPerimeterLock;
import com.brarovia.mdm.v1.dto.CommandPerimeterPasswordReset;
import com.brarovia.mdm.v1.dto.CommandReEnrol;
import com.brarovia.mdm.v1.dto.CommandRetrieveConfig;
import com.brarovia.mdm.v1.dto.CommandRetrieveGeoLocation;
import com.brarovia.mdm.v1.dto.CommandSendDeviceInfo;
import com.brarovia.mdm.v1.dto.CommandSendLogSnapshot;
import com.brarovia.mdm.v1.dto.CommandSetPasswordAndLock;
import com.brarovia.mdm.v1.dto.CommandSetWorkPasswordAndLock;

import java.util.Arrays;
import java.util.List;

import z.AttestationManager;

import logging.ReportLogger;

public class CommandDispatcher {

	/**
	 * The only command types allowed while the device is not secure. List.contains compares Class
	 * objects by equality, so adding a type here lets it run before unlock, and a subclass of a
	 * listed type is still refused.
	 */
	private static final List<Class<? extends Command>> directBootCommands = Arrays.asList(
			CommandDeviceWipe.class,
			CommandSetPasswordAndLock.class,
			CommandPerimeterPasswordReset.class,
			CommandSetWorkPasswordAndLock.class,
			CommandDeviceUnmanage.class
	);
	/**
	 * Supplies every collaborator handed to the handlers below, and the user state checker that
	 * canRun queries.
	 */
	private final ServiceContainer container;
	private final ReportLogger logger = ReportLogger.getInstance();

	public CommandDispatcher(ServiceContainer container) {
		this.container = container;
	}

	/**
	 * Rejects null commands. In direct boot mode (user still locked), only the exact classes listed
	 * above pass; once the user is unlocked, any non-null command passes.
	 */
	private boolean canRun(Command command) {

		// Checked first so that the getClass, getId and getUri calls further down are never made
		// on null.
		if (command == null) {
			logger.log(ReportLogger.DEBUG, CommandDispatcher.class,
					"ClientCommand can not be ran: command is null");
			return false;
		}

		// A device that is not secure is treated as direct boot mode, and only the listed types
		// get through until it becomes secure.
		if (!container.getUserStateChecker().isDeviceSecure() &&
				!directBootCommands.contains(command.getClass())) {
			logger.log(ReportLogger.DEBUG, CommandDispatcher.class,
					"Command can not be ran in direct boot mode: " + command + " " + "id="
							+ command.getId() + ", uri=" + command.getUri());
			return false;
		}

		return true;
	}

	/**
	 * Returns null in three cases: canRun refuses the command, the type matches no branch (which
	 * is logged), or a CommandGeneric has a name that no branch knows (which is not logged). The
	 * first instanceof that matches wins, so a type that extends an earlier type in the chain
	 * would be sent to that earlier handler.
	 */
	public CommandBase createHandler(Command command) {

		if (!canRun(command))
			return null;

		// Stays null for a CommandGeneric whose name matches none of the inner branches.
		CommandBase result = null;
		if (command instanceof CommandRetrieveConfig)
			result = new RetrieveConfigHandler((CommandRetrieveConfig) command, container.getDb());
		else if (command instanceof CommandSendDeviceInfo)
			result = new DeviceInfoCommandHandler((CommandSendDeviceInfo) command,
					container.getDeviceInfoSender(), container.getAppManager(), container.getGoodDynamicsActivation());
		else if (command instanceof CommandSetPasswordAndLock)
			result = new SetPasswordAndLockCommand((CommandSetPasswordAndLock) command,
					container.getPlatformManager(), container.getServiceConnection(), container.getDb().getDirectBootManagementType());
		else if (command instanceof CommandDeviceLock)
			result = new DeviceLockCommandHandler((CommandDeviceLock) command);
		else if (command instanceof CommandDeviceBreach)
			result = new DeviceBreachHandler((CommandDeviceBreach) command, container.getDb());
		else if (command instanceof CommandDeviceWipe)
			result = new WipeCommand((CommandDeviceWipe) command, container.getDb());
		else if (command instanceof CommandDeviceUnmanage)
			result = new DeviceUnmanageCommand((CommandDeviceUnmanage) command, container.getDb());
		else if (command instanceof CommandDeviceUnmanageWithText)
			result = new UnmanageWithTextCommand((CommandDeviceUnmanageWithText) command,
					container.getDb());
		else if (command instanceof CommandReEnrol)
			result = new ReEnrolHandler((CommandReEnrol) command, container.getDb());
		else if (command instanceof CommandPerimeterLock)
			result = new LockWorkspaceHandler((CommandPerimeterLock) command);
		else if (command instanceof CommandPerimeterPasswordReset)
			result = new ResetPasswordHandler((CommandPerimeterPasswordReset) command);
		else if (command instanceof CommandPerimeterEnable)
			result = new EnableWorkspaceCommandHandler(container.getContext(),
					(CommandPerimeterEnable) command, container.getDb(), container.getCommandHelper(), container.getDeviceInfoSender(),
					container.createSettingsProvider(), container.getWorkspaceManager());
		else if (command instanceof CommandPerimeterDisable)
			result = new DisableWorkspaceCommandHandler((CommandPerimeterDisable) command,
					container.getDb(), container.getWorkspaceManager());
		else if (command instanceof CommandSetWorkPasswordAndLock)
			result = new SetWorkPasswordAndLockCommand((CommandSetWorkPasswordAndLock) command);
		else if (command instanceof CommandLicenceChangeNotification)
			result = new LicenceChangeHandler((CommandLicenceChangeNotification) command,
					container.getDb(), container.getMdmFactory(), container.getPlatformManager());
		else if (command instanceof CommandRetrieveGeoLocation)
			result = new RetrieveLocationHandler((CommandRetrieveGeoLocation) command);
		else if (command instanceof CommandCreateLogSnapshot)
			result = new CreateLogSnapshotHandler((CommandCreateLogSnapshot) command);
		else if (command instanceof CommandDeleteLogSnapshot)
			result = new DeleteLogSnapshotHandler((CommandDeleteLogSnapshot) command);
		else if (command instanceof CommandSendLogSnapshot)
			result = new SendLogSnapshotHandler((CommandSendLogSnapshot) command);
		else if (command instanceof CommandAppInstall) {
			result = new InstallAppHandler((CommandAppInstall) command, container.getDb());
		} else if (command instanceof CommandGeneric) {
			// TextUtils.equals tolerates null, so a generic command with a null name matches
			// nothing and the method returns null. Matching is exact and case-sensitive.
			CommandGeneric commandGeneric = (CommandGeneric) command;
			if (TextUtils.equals(commandGeneric.getName(), "enablevirtualnumber")) {
				result = new SplitBillingCommand(commandGeneric, container.getDb());
			} else if (TextUtils.equals(commandGeneric.getName(), "cmd.generic.execAttest")) {
				// The three attestation branches build the same handler class and differ only in
				// the AttestationManager provider they pass: KNOX, PLAY_INTEGRITY or SAFETY_NET.
				result = new ExecAttestCommandHandler(commandGeneric, AttestationManager.Provider.KNOX,
						 container.getJobScheduler(), container.getPlatformManager(), container.getDb());

			} else if (TextUtils.equals(commandGeneric.getName(), "cmd.generic.playIntegrity.execAttest")) {
				result = new ExecAttestCommandHandler(commandGeneric, AttestationManager.Provider.PLAY_INTEGRITY,
						container.getJobScheduler(), container.getPlatformManager(), container.getDb());

			} else if (TextUtils.equals(commandGeneric.getName(), "cmd.generic.safetynet.execAttest")) {
				result = new ExecAttestCommandHandler(commandGeneric, AttestationManager.Provider.SAFETY_NET,
						container.getJobScheduler(), container.getPlatformManager(), container.getDb());
			} else if (TextUtils.equals(commandGeneric.getName(), "cmd.generic.enableniapverboselogging")) {
				result = new EnableVerboseAuditLoggingCommandHandler(commandGeneric);
			} else if (TextUtils.equals(commandGeneric.getName(), "cmd.generic.acquirebugreport")) {
				// The management type read here is what CreateBugReportHandler compares against
				// "AFW_FULL_CONTROL" to choose how to start the report.
				final String dpcMode = container.getDb().getDirectBootManagementType();
				result = new CreateBugReportHandler(commandGeneric, dpcMode);
			} else if (TextUtils.equals(commandGeneric.getName(), "reboot")) {
				result = new DeviceRebootCommandHandler(commandGeneric);
			} else if (TextUtils.equals(commandGeneric.getName(), "cmd.knoxworkspacedisable")) {
				result = new HardLockWorkspaceCommandHandler(commandGeneric, container.getPlatformManager());
			} else if (TextUtils.equals(commandGeneric.getName(), "cmd.knoxworkspaceenable")) {
				result = new HardUnlockWorkspaceHandler(commandGeneric, container.getPlatformManager());
			} else if (TextUtils.equals(commandGeneric.getName(), "cmd.generic.reenrol")) {
				result = new ReEnrolGenericHandler(commandGeneric, container.getDb());
			}

		} else {
			// The id and uri are joined with no separator, so id 12 with uri "x" logs as "12x".
			logger.log(ReportLogger.INFO, CommandDispatcher.class,
					"Invalid command: " + command.getId() + command.getUri() + command);
		}
		// Callers must check for null before running the handler.
		return result;
	}
}
