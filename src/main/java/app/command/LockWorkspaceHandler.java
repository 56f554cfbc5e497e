/*
 * Handles the lock-container command: it calls getThird on the platform's restriction manager and
 * reports success unless an EmaException is thrown, whose message becomes the error.
 */
package app.command;

import app.ServiceContainer;
import com.brarovia.mdm.v1.dto.CommandPerimeterLock;
import z.EmaException;

/**
 * Command handler for Lock Container command
 */
public class LockWorkspaceHandler extends CommandBase
{
	private final CommandPerimeterLock command;

	LockWorkspaceHandler(final CommandPerimeterLock command)
	{
		super(command.getUri());
		this.command = command;
	}

	@Override
	String getCommandName()
	{
		return "LockWorkspaceCommand";
	}

	@Override
	public CommandResult performCommand()
	{
	    final CommandResult result = new CommandResult(this.command.getUri(), getCommandName());
		try
		{
		    // The returned value is discarded. Only completing the call, or an EmaException,
		    // decides the result.
		    ServiceContainer.getInstance().getPlatformManager().getRestrictionManager().getThird();
			result.markSuccess();
		}
		catch (final EmaException e)
		{
			// The exception is logged before the error result is set.
			LockWorkspaceHandler.logger.logException(e);
			result.markError(e.getMessage());
		}
		return result;
	}
}
