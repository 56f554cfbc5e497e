/*
 * Re-enables the container through the platform restriction manager and reports success, or
 * reports the exception message as the error.
 */
package app.command;

import com.garrobex.ema.service.platform.PlatformManager;
import com.brarovia.mdm.v1.dto.CommandGeneric;

import z.EmaException;

public class HardUnlockWorkspaceHandler extends CommandBase {

	private final CommandGeneric command;
	private final PlatformManager platformManager;

	HardUnlockWorkspaceHandler(CommandGeneric command, PlatformManager platformManager) {
		super(command.getUri());
		this.command = command;
		this.platformManager = platformManager;
	}

	@Override
	public String getCommandName() {
		return "HardUnLockWorkspaceCommand";
	}

	@Override
	public CommandResult performCommand() {
		final CommandResult result = new CommandResult(command.getUri(), getCommandName());
		putIdentifiers(result.getExtras(), command);
		try {
			// Called with two empty lists, so no package lists of any kind are passed.
			platformManager.getRestrictionManager().enableContainer(java.util.Collections.emptyList(), java.util.Collections.emptyList());
			result.markSuccess();
		} catch (EmaException e) {
			// EmaException is the only exception caught here, and its message, which may be null,
			// becomes the error message with code 1.
			result.markError(e.getMessage());
		}
		return result;
	}
}
