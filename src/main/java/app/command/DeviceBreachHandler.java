/*
 * Replaces the stored device breach profile with the items sent in the command, optionally shows
 * the command's notification message, and then signals a compliance change. The run is always
 * marked successful.
 */
package app.command;

import com.garrobex.ema.service.persistence.BreachProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.CommandDeviceBreach;

public class DeviceBreachHandler extends CommandBase {

	protected CommandDeviceBreach command;
	private final Db database;

	DeviceBreachHandler(CommandDeviceBreach command, Db database) {
		super(command.getUri());
		this.command = command;
		this.database = database;
	}

	private void clearBreachState() {
		app.ServiceContainer.getInstance().getNotificationHelper().onComplianceChanged();
	}

	private void setNotificationMessage(String notificationMessage) {
		app.ServiceContainer.getInstance().getNotificationHelper().onComplianceMessage(notificationMessage);
	}

	private void saveBreachProfile() {
		BreachProfile breachProfile = (BreachProfile) database.getProfileByType(DbEnum.DEVICE_BREACH);
		// Clearing first means that items from an earlier breach command never survive. A command
		// with no items saves an empty profile.
		breachProfile.clearParams();
		if (command.getItems() != null) {
			breachProfile.loadConfigItems(command.getItems().getItem());
		}
		database.saveProfile(breachProfile);
	}

	@Override
	public String getCommandName() {
		return "DeviceBreachCommand";
	}

	@Override
	public CommandResult performCommand() {
		CommandResult result = new CommandResult(command.getUri(), getCommandName());
		saveBreachProfile();

		String message = BDMIUtils.findItemListValue("enforcement.notification.message", command.getItems());
		// The notification message is updated only when the command carries
		// "enforcement.notification.message". Otherwise the current message is left unchanged.
		if (message != null)
			setNotificationMessage(message);

		// Called after the profile is saved and the message is set, so anything reacting to the
		// compliance change sees the new state.
		clearBreachState();

		result.markSuccess();
		return result;
	}
}
