/*
 * Handles the device lock command by asking the platform's restriction manager, reached through
 * the service container singleton, to release its resources. An EmaException from that call
 * becomes an error result with the exception's message; otherwise the result is marked successful.
 */
package app.command;

import app.ServiceContainer;

import com.brarovia.mdm.v1.dto.CommandDeviceLock;

import z.EmaException;

public class DeviceLockCommandHandler extends CommandBase {
	private final CommandDeviceLock command;

	DeviceLockCommandHandler(CommandDeviceLock command) {
		super(command.getUri());
		this.command = command;
	}

	@Override
	String getCommandName() {
		return "DeviceLockCommand";
	}

	@Override
	public CommandResult performCommand() {
		CommandResult commandResult = new CommandResult(command.getUri(), getCommandName());

		try {
			ServiceContainer.getInstance().getPlatformManager().getRestrictionManager().releaseResources();
			commandResult.markSuccess();
		}
		catch (EmaException e) {
			commandResult.markError(e.getMessage());
		}

		return commandResult;
	}
}
