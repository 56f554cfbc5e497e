/*
 * Fetches the server's capability items over an MDM interface and merges them into the stored
 * SERVER_CAPABILITIES profile of the shared database. When the merged profile reports a CA
 * certificate route, it also marks the enrolment profile as a darksite server. Clearing drops the
 * stored capabilities without contacting the server.
 */
package capabilities;

import app.ServiceContainer;

import app.device2.NetworkException;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.ItemList;

import logging.ReportLogger;

public class ServerCapabilitiesRequester
{
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Falls back to the container's MDM interface when null is passed. Returns false only for
     * ServiceErrorException or NetworkException; any other exception reaches the caller.
     */
    public boolean requestServerCapabilities(MDMInterface mdmInterface)
    {
        try
        {
            logger.log(ReportLogger.infoLevel, ServerCapabilitiesRequester.class, "Requesting serverCapabilities");

            if (mdmInterface == null)
            {
                mdmInterface = ServiceContainer.getInstance().getMdmFactory().getInterface();
            }

            final ItemList received = mdmInterface.getAllItems();

            final Db db = ServiceContainer.getInstance().getDb();
            // The existing profile is loaded and updated in place rather than replaced, then saved
            // before the enrolment step, so the capabilities stay stored even if the later
            // enrolment load or save throws.
            final ServerCapabilitiesProfile scp = (ServerCapabilitiesProfile) db.loadProfile(DbEnum.SERVER_CAPABILITIES);
            scp.loadConfigItems(received.getItem());
            db.saveProfile(scp);

            // The flag is only ever set to true here; a server without the route leaves any
            // earlier true value unchanged.
            if (scp.isCaCertificateRouteAvailable())
            {
                final EnrolProfile enroledAppsProfile = (EnrolProfile) db.loadProfile(DbEnum.ENROL_DATA);
                enroledAppsProfile.setIsDarksiteServer(true);
                db.saveProfile(enroledAppsProfile);
            }
            return true;
        }
        catch (MdmException | NetworkException e)
        {
            logger.logException(e);
            return false;
        }
    }

    /**
     * Removes only the stored SERVER_CAPABILITIES profile and does not touch the darksite flag in
     * the enrolment profile.
     */
    public void clearServerCapabilities()
    {
        final Db db = ServiceContainer.getInstance().getDb();
        db.clearProfiles(DbEnum.SERVER_CAPABILITIES);
    }
}
