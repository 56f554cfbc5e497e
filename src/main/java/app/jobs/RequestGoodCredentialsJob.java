/*
 * Collects the pending MDM config items for user id, access code and activation URL, plus the
 * stored dev NOC server URL, into a result bundle. The run is padded to at least five seconds.
 * Server or network failures are rethrown as ConfigurationException. In every outcome, an UNKNOWN
 * Good Dynamics activation state is saved as NOT_ACTIVATED.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.ServiceContainer;

import app.device2.ConfigurationException;
import app.device2.NetworkException;

import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GoodDynamicsProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.ConfigItem;

import logging.ReportLogger;

public class RequestGoodCredentialsJob extends ResultJob {

    /**
     * Set when the job is constructed, not when computeResult starts, so time spent waiting in the
     * queue counts toward the five-second minimum.
     */
    private final long startTime = System.currentTimeMillis();

    public RequestGoodCredentialsJob(final Intent intent, final CompletionHandler onCompletionHandler, final JobPriority priority) {
        super(intent, onCompletionHandler, priority);
    }

    @Override
    protected Bundle computeResult() throws ConfigurationException {
        final Bundle result = new Bundle();
        try {
            logger.log(ReportLogger.infoLevel, RequestGoodCredentialsJob.class, "Requesting GOOD credentials");

            // Only the three known item ids are copied and other items are ignored. A null value
            // leaves its key absent, and if an id repeats, the last non-null value wins.
            for (ConfigItem item : ServiceContainer.getInstance().getMdmFactory().getInterface().getPendingItems().getItem()) {
                if ("userId".equals(item.getItemId())) {
                    String value = BDMIUtils.getItemValueString(item);
                    if (value != null) {
                        result.putString("userId", value);
                    }
                } else if ("accessCode".equals(item.getItemId())) {
                    String value = BDMIUtils.getItemValueString(item);
                    if (value != null) {
                        result.putString("accessCode", value);
                    }
                } else if ("activationUrl".equals(item.getItemId())) {
                    String value = BDMIUtils.getItemValueString(item);
                    if (value != null) {
                        result.putString("activationUrl", value);
                    }
                }
            }
            DirectBootProfile dbp = (DirectBootProfile) ServiceContainer.getInstance().getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
            String value = dbp.getDevNocServerUrl();
            TextUtils.isEmpty(value);
            // The URL is stored even when it is empty.
            result.putString("devNocServerUrl", value);

            // the job takes at least 5 seconds in total
            final long duration = System.currentTimeMillis() - startTime;
            // For example, 1200 ms elapsed gives a 3800 ms sleep, while 6000 ms elapsed gives 0,
            // so no negative value reaches Thread.sleep.
            final long toWait = duration < 5000L ? 5000L - duration : 0;
            logger.log(ReportLogger.debugLevel, RequestGoodCredentialsJob.class, "Waiting for : " + toWait);
            try {
                // An interrupt only ends the wait early; the collected result is still returned.
                Thread.sleep(toWait);
            } catch (InterruptedException e) {
                // nothing to do
            }
        } catch (MdmException | NetworkException e) {
            // Only server and network failures are wrapped here, and they skip the minimum
            // wait.
            logger.log(ReportLogger.warningLevel, RequestGoodCredentialsJob.class, "Failed to get GOOD credentials");
            throw new ConfigurationException("Failed to get GOOD credentials", e);
        } finally {
            // an UNKNOWN activation state becomes NOT_ACTIVATED
            GoodDynamicsProfile gdp = (GoodDynamicsProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.GOOD_DYNAMICS);
            // This runs after success and after the wrapped failure alike, so the state is settled
            // before the result or the ConfigurationException leaves the job. Any state other than
            // UNKNOWN is left untouched.
            if (gdp != null && gdp.getActivationState() == GoodDynamicsProfile.ActivationStatus.UNKNOWN) {
                gdp.setActivationState(GoodDynamicsProfile.ActivationStatus.NOT_ACTIVATED);
                ServiceContainer.getInstance().getDb().saveProfile(gdp);
            }
        }

        return result;
    }

    @Override
    protected String getJobName() {
        return "RequestGoodCredentialsJob";
    }
}
