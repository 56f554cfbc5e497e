/*
 * Handles the retrieve-location command: it reads the current location from the location tracker
 * and sends it, then marks success. A UtilException, NetworkException or MdmException is logged at
 * warning level and becomes the error message.
 */
package app.command;

import app.ServiceContainer;
import app.device2.NetworkException;
import com.garrobex.emalib.util.UtilException;
import com.brarovia.mdm.v1.dto.CommandRetrieveGeoLocation;
import geolocation.LocationService;
import logging.ReportLogger;

/**
 * Command handler for Retrieve Location command
 */
public class RetrieveLocationHandler extends CommandBase
{
    private final CommandRetrieveGeoLocation command;

    RetrieveLocationHandler(final CommandRetrieveGeoLocation command)
    {
        super(command.getUri());
        this.command = command;
    }

    @Override
    String getCommandName()
    {
        return "RetrieveLocationCommand";
    }

    @Override
    public CommandResult performCommand()
    {
        final CommandResult result = new CommandResult(this.command.getUri(), getCommandName());
        try
        {
        	final LocationService lh = ServiceContainer.getInstance().getLocationTracker();
        	// The location is read first and passed straight to the send. A failure in either step
        	// skips markSuccess.
        	lh.sendCurrentLocation(lh.getCurrentLocation());
            result.markSuccess();
        }
        catch (final UtilException | NetworkException | com.garrobex.emalib.util.MdmException e)
        {
        	logger.log(ReportLogger.warningLevel, RetrieveLocationHandler.class, e.getMessage());
        	result.markError(e.getMessage());
        }
        return result;
    }
}
