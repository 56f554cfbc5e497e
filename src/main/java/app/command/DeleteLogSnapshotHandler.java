/*
 * Deletes the log snapshot named by the command through the log snapshot manager.
 */
package app.command;

import com.brarovia.mdm.v1.dto.CommandDeleteLogSnapshot;

public class DeleteLogSnapshotHandler extends CommandBase {

	private final CommandDeleteLogSnapshot command;

	DeleteLogSnapshotHandler(CommandDeleteLogSnapshot command) {
		super(command.getUri());
		this.command = command;
	}

	@Override
	public String getCommandName() {
		return "DeleteLogSnapshotCommand";
	}

	@Override
	public CommandResult performCommand() {
		CommandResult result = new CommandResult(command.getUri(), getCommandName());
		app.ServiceContainer
				.getInstance()
				.getLogSnapshotManager()
				.deleteLog(command.getLogId());
		// Marked successful whatever deleteLog did, since no outcome is checked here.
		result.markSuccess();
		return result;
	}
}
