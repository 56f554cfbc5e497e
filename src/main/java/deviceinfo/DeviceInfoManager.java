package deviceinfo;

import app.device2.DeviceIdHelper;
import app.device2.NetworkException;
import app.jobs.JobScheduler;
import app.jobs.JobType;

import activation.PimProfileApplier;
import activation.WifiProfileManager;

import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.BdmiException;
import com.garrobex.emalib.util.ErrorCode;

import permissions.PermissionRequester;

import restrictions.RestrictionsNotifier;

import java.util.ArrayList;
import java.util.List;

import logging.ReportLogger;

public class DeviceInfoManager {

	private final ReportLogger logger = ReportLogger.getInstance();
	private final Db database;
	private final ApplicationStateManager appsManager;
	private final DeviceInfoCache deviceInfoCache;
	private final MDMInterfaceFactory mdmFactory;
	private final PlatformManager platformManager;
	private final PimProfileApplier platformInfo;
	private final DeviceAdminServiceBinder deviceService;
	private final WifiProfileManager deviceInfoSource;
	private final PermissionRequester reportService;
	private final JobScheduler pollScheduler;

	public DeviceInfoManager(Db dbIn, ApplicationStateManager appsManagerIn,
			PermissionRequester reportServiceIn, WifiProfileManager deviceInfoSourceIn,
			DeviceInfoCache deviceInfoCacheIn, MDMInterfaceFactory mdmFactoryIn, PimProfileApplier platformInfoIn,
			PlatformManager platformManagerIn, DeviceAdminServiceBinder deviceServiceIn, JobScheduler pollSchedulerIn) {
		database = dbIn;
		appsManager = appsManagerIn;
		reportService = reportServiceIn;
		deviceInfoSource = deviceInfoSourceIn;
		deviceInfoCache = deviceInfoCacheIn;
		mdmFactory = mdmFactoryIn;
		platformInfo = platformInfoIn;
		platformManager = platformManagerIn;
		deviceService = deviceServiceIn;
		pollScheduler = pollSchedulerIn;
	}

	/**
	 * Gets hardware based identifier. If the serial number is invalid, the ANDROID_ID
	 * is used.
	 * @return a valid identifier
	 * @throws RuntimeException if no valid identifier can be found
	 */
	private String resolveDeviceId() {
		final String serialNumber = getSerialNumber2();
		final String androidId = getAndroidId();

		if (DeviceIdHelper.isValidDeviceId(serialNumber)) {
			logger.log(ReportLogger.debugLevel,DeviceInfoManager.class, "Using Serial Number for UUID: " + serialNumber);
			return serialNumber;
		} else if (DeviceIdHelper.isValidDeviceId(androidId)) {
			logger.log(ReportLogger.debugLevel,DeviceInfoManager.class, "Using ANDROID_ID for UUID: " + androidId);
			return androidId;
		}

		throw new RuntimeException("No available hardware identifiers");
	}

	private String getAndroidId() {
		DirectBootProfile profile = (DirectBootProfile) database.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);

		String androidId = profile.getSecureSettingsAndroidId();

		if (TextUtils.isEmpty(androidId)) {
			androidId = platformManager.getDeviceInfo().getDeviceId();
			profile.setSecureSettingsAndroidId(androidId);
			database.saveProfile(profile);
		}
		return androidId;
	}

	/**
	 * Reports the given device info types that have changed since the last transmission to the server.
	 * @return true as first value if any info was sent or failed to be sent, and the overall result
	 */
	public Pair<Boolean, DeviceInfoResult> sendInfo(List<DeviceReporter.InfoType> deviceInfoTypes) {
		return sendInfoList(deviceInfoTypes, false);
	}

	public String getSerialNumber2() {
		DirectBootProfile profile = (DirectBootProfile) database.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);

		String serialNumber = profile.getDeviceSerialNumber();

		if (serialNumber == null || serialNumber.equals(Build.UNKNOWN)) {
			// In AFW full control mode below SDK 30 the serial number is read through the admin service
			if ("AFW_FULL_CONTROL".equals(database.getDirectBootManagementType()) &&
					platformManager.isLegacyProfileOwnerFullControl() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				try {
					Bundle result = deviceService.getService().getSerialNumber();
					if (result.getInt("PersonalResultCode") != 0) {
						logger.log(ReportLogger.errorLevel,DeviceInfoManager.class, "Failed to get serial number on personal space");
					} else {
						serialNumber = result.getString("SERIAL_NUMBER_EXTRA");	
					}
					
				} catch (final RemoteException e) {
					logger.log(ReportLogger.errorLevel,DeviceInfoManager.class, "Service interface fails to bind");
				}
			} else {
				serialNumber = platformManager.getDeviceInfo().getSerialNumber();
			}
			if (profile.isPlatformActivated()) {
				profile.setDeviceSerialNumber(serialNumber);
				database.saveProfile(profile);
			}
	}
		return serialNumber;
	}

	public String getDeviceUuid() {
		return DeviceIdHelper.getSecureDeviceId(resolveDeviceId());
	}

	public void onAppRestrictionsChanged() {
		new RestrictionsNotifier().dispatch(null);

		appsManager.processAppPendingAction();

		pollScheduler.schedulePoll(JobType.SEND_APP_RESTRICTIONS_CHANGED_POLL);
	}
    
	/**
	 * Same behavior as sendInfoList() except that it allows passing in an existing MDMInterface.
	 *
	 * @param deviceInfoTypes - list of devices info to process
	 * @param alwaysSend - if true, processing stops at the first failed report
	 * @param mdmInterface - existing mdmInterface instance
	 * @return true as first value if any info was sent or failed to be sent, and the overall result
	 */
	public Pair<Boolean, DeviceInfoResult> sendInfoWithInterface(List<DeviceReporter.InfoType> deviceInfoTypes, boolean alwaysSend,
			MDMInterface mdmInterface) {

		return sendInfoInternal(deviceInfoTypes, null, alwaysSend, mdmInterface);
	}

	/**
	 * Creates a {@link ReporterFactory} with the given job ID.
	 */
	ReporterFactory createSession(final String jobId) {
		return new ReporterFactory(database, platformManager.getDeviceInfo(), this, reportService, deviceInfoSource, appsManager, platformInfo, jobId);
	}

	/**
	 * Sends a list of {@link DeviceReporter} objects back to server
	 * @param deviceInfoTypes the devices whose info are to be sent to servers if they have been changed
	 * @param alwaysSend if set to true, processing stops at the first failed report
	 * @return true as first value if any info was sent or failed to be sent, and the overall result
	 */
	public Pair<Boolean, DeviceInfoResult> sendInfoList(List<DeviceReporter.InfoType> deviceInfoTypes, boolean alwaysSend) {
		final MDMInterface mdmInterface = mdmFactory.getInterface();

		return sendInfoWithInterface(deviceInfoTypes, alwaysSend, mdmInterface);
	}

	/**
	 * Creates a reporter for each info type within a session for the given command ID and reports the changed info.
	 */
	public Pair<Boolean, DeviceInfoResult> sendInfoInternal(List<DeviceReporter.InfoType> deviceInfoTypes,
			final String mdmCommandId, final boolean alwaysSend, final MDMInterface mdmInterface) {
		boolean infoSent = false;

		final List<DeviceReporter> deviceInfoList = new ArrayList<>();
		final ReporterFactory session = createSession(mdmCommandId);

		for (final DeviceReporter.InfoType deviceInfoType : deviceInfoTypes) {
			deviceInfoList.add(session.createReporter(deviceInfoType));
		}

		DeviceInfoResult status = new DeviceInfoResult();
		status.setResultCode(DeviceInfoResult.ResultCode.SUCCESS);

		for (final DeviceReporter deviceInfo : deviceInfoList) {

			if (BDMIUtils.isWiping()) {
				logger.log(ReportLogger.infoLevel, DeviceInfoManager.class, "Wipe command is sent, discontinue current processing");
				break;
			}

			try {
				if (!deviceInfo.reportIfChanged(mdmInterface)) {
					continue;
				}
			} catch (NetworkException e) {
				status.setResultCode(DeviceInfoResult.ResultCode.GENERIC_ERROR);
				status.setServerError(e.errorCode);
				logger.logException(e);
				if (alwaysSend) {
					infoSent = true;
					break;
				}
			} catch (BdmiException e) {
				if (e.type == BdmiException.Reason.REQUEST_UNAUTHORIZED) {
					status.setResultCode(DeviceInfoResult.ResultCode.UNAUTHORIZED);
					status.setServerError(ErrorCode.UNKNOWN_ERROR);
				} else if (e.type == BdmiException.Reason.PERIMETER_GONE) {
					status.setResultCode(DeviceInfoResult.ResultCode.GONE);
					status.setServerError(ErrorCode.UNKNOWN_ERROR);
				} else {
					status.setResultCode(DeviceInfoResult.ResultCode.GENERIC_ERROR);
					status.setServerError(e.errorCode);
				}

				logger.logException(e);
				if (alwaysSend) {
					infoSent = true;
					break;
				}
			}

			infoSent = true;
		}

		return new Pair<>(infoSent, status);
	}

	@SafeVarargs
	public final Pair<Boolean, DeviceInfoResult> mergeResults(Pair<Boolean, SendInfoResult>... infoArray) {
		if (infoArray.length == 0) {
			throw new IllegalArgumentException("Device info results is empty");
		}

		boolean infoSent = false;
		DeviceInfoResult status = new DeviceInfoResult();
		status.setResultCode(DeviceInfoResult.ResultCode.SUCCESS);

		for (Pair<Boolean, SendInfoResult> info : infoArray) {
			infoSent |= info.first;
			if (((DeviceInfoResult) info.second).getResultCode() != DeviceInfoResult.ResultCode.SUCCESS) {
				status.setResultCode(((DeviceInfoResult) info.second).getResultCode());
				status.setServerError(((DeviceInfoResult) info.second).getServerError());
			}
		}
		return new Pair<>(infoSent, status);
	}

	/**
	 * Clears the device info cache
	 */
	public void clearDeviceInfoCache() {
		deviceInfoCache.clearCache();
	}
}
