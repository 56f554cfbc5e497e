/*
 * Finishes the log snapshot named by the command and reports its size, marking an error when the
 * size is not positive.
 */
package app.command;

import com.brarovia.mdm.v1.dto.CommandCreateLogSnapshot;

public class CreateLogSnapshotHandler extends CommandBase {

	private final CommandCreateLogSnapshot command;

	CreateLogSnapshotHandler(CommandCreateLogSnapshot command) {
		super(command.getUri());
		this.command = command;
	}

	@Override
	public String getCommandName() {
		return "CreateLogSnapshotCommand";
	}

	@Override
	public CommandResult performCommand() {
		CommandResult result = new CommandResult(command.getUri(), getCommandName());
		// The snapshot is finished before its size is read, so the size covers the completed file.
		app.ServiceContainer
				.getInstance()
				.getLogSnapshotManager()
				.finishSnapshot(command.getLogId());
		long snapshotSize = app.ServiceContainer
				.getInstance()
				.getLogSnapshotManager()
				.getLogFileSize(command.getLogId());
		// Zero and negative sizes are both treated as failure. The size is saved as a decimal
		// string, which CommandStatusMapper parses back to a long.
		if (snapshotSize <= 0L) {
			result.markError("Cannot get log id");
		} else {
			result.getExtras().putString("snapshotSize", String.valueOf(snapshotSize));
			result.markSuccess();
		}
		return result;
	}
}
