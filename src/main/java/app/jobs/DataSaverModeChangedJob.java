/*
 * Checks the device's network access state and, only when access is restricted, asks the
 * completion handler to open its gate with the service notification title.
 */
package app.jobs;

import org.apache.commons.lang.builder.HashCodeBuilder;

import com.brarovia.mobilefusion.client.R;

import app.ServiceContainer;

import app.device.DeviceInfo;

import logging.ReportLogger;

/**
 * Reacts to a change of the data saver mode: puts the service in the foreground
 * when network access is restricted.
 */
public class DataSaverModeChangedJob extends Job {

	/**
	 * Every instance equals every other and hashCode depends only on the job name, so any two
	 * DataSaverModeChangedJob objects count as duplicates in hash-based collections.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof DataSaverModeChangedJob);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(getJobName())
				.toHashCode();
	}

	public DataSaverModeChangedJob(CompletionHandler onCompletionHandler, JobPriority priority) {
		super(onCompletionHandler, priority);
	}

	@Override
	protected void execute() {
		DeviceInfo.NetworkAccess networkAccessStatus = ServiceContainer.getInstance().getPlatformManager().getDeviceInfo().getNetworkAccess();

		// Uncontrolled access and any state other than restricted fall through without doing
		// anything.
		if(networkAccessStatus != DeviceInfo.NetworkAccess.NETWORK_ACCESS_UNCONTROLLED){
			if(networkAccessStatus == DeviceInfo.NetworkAccess.NETWORK_ACCESS_RESTRICTED){
				completionHandler.checkGate(true, R.string.service_notification_title);
				logger.log(ReportLogger.debugLevel, DataSaverModeChangedJob.class, "Makes service foreground");
			}
		}
	}

	@Override
	protected String getJobName() {
		return "DataSaverModeChangedJob";
	}
}
