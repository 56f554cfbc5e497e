/*
 * Forwards data saver changes from the platform monitor to the job system: registerListener makes
 * this object the monitor's callback, each invoke schedules a data-saver-changed job through the
 * shared scheduler, and unregisterListener detaches it.
 */
package activation;

import app.ServiceContainer;
import app.device.DeviceInfo;
import app.jobs.JobRequest;
import app.jobs.JobType;

import com.garrobex.ema.service.platform.PlatformManager;

public class DataSaverModeListener implements DeviceInfo.Callback {

    private final PlatformManager platformManager;

    public DataSaverModeListener(PlatformManager platformManager) {
        this.platformManager = platformManager;
    }

    public void unregisterListener() {
        platformManager.getDataSaverMonitor().unregister();
    }

    public void registerListener() {
        platformManager.getDataSaverMonitor().register(this);
    }

    @Override
    public void invoke() {
        ServiceContainer.getInstance().getJobScheduler().scheduleJob(new JobRequest(JobType.DATA_SAVER_MODE_CHANGED_JOB));
    }
}
