/*
 * Unmanages the device with a message built from the command's "source", "violatedComplianceRule"
 * and "reason" properties, handing it to the shared unmanage routine.
 */
package app.command;

import com.garrobex.ema.service.core.utils.UnmanageMessage;
import com.garrobex.ema.service.persistence.Db;
import com.brarovia.mdm.v1.dto.CommandDeviceUnmanageWithText;
import com.brarovia.mdm.v1.dto.ConfigItem;

public class UnmanageWithTextCommand extends UnmanageCommand {

    UnmanageWithTextCommand(CommandDeviceUnmanageWithText command, Db database) {
        super(command, database);
    }

    @Override
    public String getCommandName() {
        return "UnmanageCommandWithText";
    }

    @Override
    public CommandResult performCommand() {
        String source = null;
        String rule = null;
        String message = null;
        // Each matching item's value is cast to StringValue. Unlisted ids are ignored, a later
        // duplicate id overwrites an earlier one, and any of the three left absent reaches
        // UnmanageMessage as null.
        for (ConfigItem item : ((CommandDeviceUnmanageWithText) command).getProperties().getItem()) {
            if (item.getItemId().equals("source")) {
                source = ((com.brarovia.mdm.v1.dto.StringValue) item.getItemValue()).getValue();
            } else if (item.getItemId().equals("violatedComplianceRule")) {
                rule = ((com.brarovia.mdm.v1.dto.StringValue) item.getItemValue()).getValue();
            } else if (item.getItemId().equals("reason")) {
                message = ((com.brarovia.mdm.v1.dto.StringValue) item.getItemValue()).getValue();
            }
        }
        return performUnmanage(new UnmanageMessage(source, rule, message));
    }
}
