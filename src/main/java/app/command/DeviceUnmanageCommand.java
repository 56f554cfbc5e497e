/*
 * Runs a device unmanage request by passing the command and database to the shared unmanage logic
 * and returning its result unchanged.
 */
package app.command;

import com.garrobex.ema.service.persistence.Db;
import com.brarovia.mdm.v1.dto.CommandDeviceUnmanage;

public class DeviceUnmanageCommand extends UnmanageCommand {
    DeviceUnmanageCommand(CommandDeviceUnmanage command, Db database) {
        super(command, database);
    }

    @Override
    public String getCommandName() {
        return "UnmanageCommand";
    }

    @Override
    public CommandResult performCommand() {
        return unmanage();
    }
}
