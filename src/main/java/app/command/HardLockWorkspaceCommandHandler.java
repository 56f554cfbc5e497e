/*
 * Handles the hard lock workspace command by asking the platform's restriction manager to disable
 * the container, passing it an empty list. Identifiers from the command go into the result extras.
 * An EmaException from the call becomes an error result with its message.
 */
package app.command;

import com.garrobex.ema.service.platform.PlatformManager;
import com.brarovia.mdm.v1.dto.CommandGeneric;

import z.EmaException;

public class HardLockWorkspaceCommandHandler extends CommandBase {
    private final CommandGeneric command;
    private final PlatformManager platformManager;

    HardLockWorkspaceCommandHandler(CommandGeneric command, PlatformManager platformManager) {
        super(command.getUri());
        this.command = command;
        this.platformManager = platformManager;
    }

    @Override
    public String getCommandName() {
        return "HardLockWorkspaceCommand";
    }

    @Override
    public CommandResult performCommand() {
        CommandResult commandResult = new CommandResult(command.getUri(), getCommandName());
        putIdentifiers(commandResult.getExtras(), command);

        try {
            // Collections.emptyList returns an immutable list, so any attempt to add to this
            // argument would throw UnsupportedOperationException.
            platformManager.getRestrictionManager().disableContainer(java.util.Collections.emptyList());
            commandResult.markSuccess();
        }
        catch (EmaException e) {
            commandResult.markError(e.getMessage());
        }

        return commandResult;
    }
}
