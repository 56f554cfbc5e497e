/*
 * Handles the reset-container-password command. It refuses while the workspace manager reports a
 * non-empty state string; otherwise it commits pending changes in the restriction manager and
 * reports success.
 */
package app.command;

import app.ServiceContainer;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mdm.v1.dto.CommandPerimeterPasswordReset;
import z.EmaException;

/**
 * Command handler for Reset Container Password command
 */
public class ResetPasswordHandler extends CommandBase
{
	private final CommandPerimeterPasswordReset command;

	ResetPasswordHandler(final CommandPerimeterPasswordReset command)
	{
		super(command.getUri());
		this.command = command;
	}

	@Override
	public String getCommandName()
	{
		return "ResetWorkspacePasswordCommand";
	}

	@Override
	public CommandResult performCommand()
	{
		final CommandResult result = new CommandResult(this.command.getUri(), getCommandName());
		try
		{
			// Only an empty state string lets the command proceed. Any text is treated as the
			// workspace being disabled.
			if (!ServiceContainer.getInstance().getWorkspaceManager().getWorkspaceStateString().isEmpty())
	        {
	            // Thrown inside the try, so the catch below turns it into an error result with
	            // this message.
	            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Workspace disabled by system administrator. Command processing interrupted.");
	        }
			// commitChanges is the only action taken; no field of the command beyond its URI is
			// read here.
			ServiceContainer.getInstance().getPlatformManager().getRestrictionManager().commitChanges();
			result.markSuccess();
		}
		catch (final EmaException e)
		{
			result.markError(e.getMessage());
		}
		return result;
	}
}
