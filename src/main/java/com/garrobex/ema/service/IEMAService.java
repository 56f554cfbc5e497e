package com.garrobex.ema.service;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ResultReceiver;
import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.ema.service.platform.common.apn.ApnDTO;
import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;
import com.garrobex.ema.uiservicecontract.SmartCredentialParameter;
import com.garrobex.emalib.util.SecureCharValue;
import java.util.List;
import java.util.Map;

/**
 * Binder interface of the EMA service: one method per request the service turns into a job.
 * The Stub serves callers in the same process; asInterface hands back the local binder.
 */
public interface IEMAService extends IInterface {

    void bindService(ResultReceiver resultReceiver) throws RemoteException;

    void setLocale(String gdAuthToken) throws RemoteException;

    Bundle getPolicy(String loggingType) throws RemoteException;

    Bundle computeScore(boolean useNetwork, long minTime, float minDistance) throws RemoteException;

    void replaceLists(List<String> permissionsGranted, List<String> permissionsNeverAskAgain) throws RemoteException;

    void openSession(String appId, ResultReceiver resultReceiver) throws RemoteException;

    Bundle setRestrictions(String version, Bundle params) throws RemoteException;

    void clearCache(ResultReceiver resultReceiver) throws RemoteException;

    void publishState(Bundle deviceOwnerEvent) throws RemoteException;

    void installApk(String appId) throws RemoteException;

    Bundle getPolicies() throws RemoteException;

    void sendCsrForPo(String csrRequest, ResultReceiver resultReceiver) throws RemoteException;

    void acceptLocation(boolean accepted, ResultReceiver resultReceiver) throws RemoteException;

    void unhidePersonalApplications(List<String> applicationsToUnhide, boolean hideSystemApps) throws RemoteException;

    void uninstall(String goodDeviceId) throws RemoteException;

    Bundle getWifiMacAddress() throws RemoteException;

    Bundle completePersonalEnrollment() throws RemoteException;

    void disablePersonalApplications(List<String> newDisabledApps, List<String> oldDisabledApps) throws RemoteException;

    void showMessage(String packageName) throws RemoteException;

    Bundle getVersion() throws RemoteException;

    void applyKioskMode() throws RemoteException;

    void checkLicense(String appPackageName, ResultReceiver resultReceiver) throws RemoteException;

    void stop() throws RemoteException;

    void wipeData() throws RemoteException;

    Bundle showConsentBanner(String consentBannerMessage) throws RemoteException;

    void setDebugMode(boolean isWiped) throws RemoteException;

    Bundle getUsage(boolean enable) throws RemoteException;

    Bundle getAccessState(boolean force) throws RemoteException;

    void shutdown() throws RemoteException;

    Bundle getCertificate(String provider) throws RemoteException;

    void enforcePassword() throws RemoteException;

    void pause() throws RemoteException;

    void refresh() throws RemoteException;

    void getAppCatalog(ResultReceiver resultReceiver) throws RemoteException;

    void removeSetting(String rebootReason) throws RemoteException;

    void resume() throws RemoteException;

    void startService() throws RemoteException;

    void applyBundle(Bundle bugReport) throws RemoteException;

    Bundle getLocations(int nbLocations) throws RemoteException;

    Bundle getDeviceId() throws RemoteException;

    Bundle getAppStatuses(List<String> locations) throws RemoteException;

    void deleteProfile(String profileMessage) throws RemoteException;

    void sync() throws RemoteException;

    void submitRequest(Bundle extraData, ResultReceiver resultReceiver) throws RemoteException;

    void deleteItem(String csrTokenString, ResultReceiver resultReceiver) throws RemoteException;

    void removeItems(List<String> policyList) throws RemoteException;

    void updateLists(List<String> newDisabledAppList, List<String> oldDisabledAppList, boolean hideSystemApps) throws RemoteException;

    void verifyCode(String application, ResultReceiver resultReceiver) throws RemoteException;

    void sendMessage(Bundle contents, String result, ResultReceiver resultReceiver) throws RemoteException;

    void fetchData(String type, ResultReceiver resultReceiver) throws RemoteException;

    void enableFeature(String durationHours, boolean is24HourFormat, ResultReceiver resultReceiver) throws RemoteException;

    void dispatch(String type, Bundle value, ResultReceiver resultReceiver) throws RemoteException;

    Bundle processBundles(List<Bundle> loggingItems) throws RemoteException;

    void reset() throws RemoteException;

    void verifyCertPassword(Bundle bundle, ResultReceiver resultReceiver) throws RemoteException;

    void userUnmanage() throws RemoteException;

    Bundle getStatusCodes(int[] apnIds) throws RemoteException;

    Bundle submitProperties(Map messageTypesMap) throws RemoteException;

    Bundle getAvailability() throws RemoteException;

    Bundle getConfiguration() throws RemoteException;

    void clearData(String logIdBundle) throws RemoteException;

    Bundle restorePlayServices() throws RemoteException;

    Bundle getLastReport() throws RemoteException;

    void requestUpdate(ResultReceiver resultReceiver) throws RemoteException;

    void cancel(ResultReceiver resultReceiver) throws RemoteException;

    void saveConfig(Bundle extraData, ResultReceiver resultReceiver) throws RemoteException;

    void setCredentials(String groupName, SmartCredentialParameter credential, ResultReceiver resultReceiver) throws RemoteException;

    void updateConfig(Bundle server) throws RemoteException;

    void checkPasswordSufficiency(ResultReceiver passwordSufficiencyStatus) throws RemoteException;

    void setEnabled(boolean forceRefresh, ResultReceiver resultReceiver) throws RemoteException;

    void requestSync(ResultReceiver resultReceiver) throws RemoteException;

    Bundle validateProperties(Map<String, String> propertyMap) throws RemoteException;

    void handleEvent(Bundle bundle) throws RemoteException;

    void authenticate(String groupName, Intent credentialIntent, SecureCharValue password, ResultReceiver resultReceiver) throws RemoteException;

    Bundle getAppDetails(String restrictedAppsList) throws RemoteException;

    void sendBroadcast(Bundle extraData, ResultReceiver resultReceiver) throws RemoteException;

    void registerDevice(String appId, String appVersionId, String baseUrl, boolean isAppHosted, ResultReceiver resultReceiver) throws RemoteException;

    void applyProperties(Map<String, String> policyValues, ResultReceiver resultReceiver) throws RemoteException;

    Bundle verifyPassword(char[] password, byte[] resetToken) throws RemoteException;

    Bundle clearResetPasswordToken() throws RemoteException;

    Bundle getStatus() throws RemoteException;

    void verifySsamUrl(Bundle ssamUrl, ResultReceiver resultReceiver) throws RemoteException;

    void unlock(ResultReceiver resultReceiver) throws RemoteException;

    void getCertificateStatus(Intent changeIntent) throws RemoteException;

    Bundle getSerialNumber() throws RemoteException;

    Bundle getInventory() throws RemoteException;

    Bundle addApns(List<ApnDTO> apns) throws RemoteException;

    Bundle updateApns(List<ApnDTO> apns) throws RemoteException;

    void saveState(String requestType, Bundle bundle, ResultReceiver resultReceiver) throws RemoteException;

    Bundle setOverrideApn(boolean enableOverride) throws RemoteException;

    Bundle checkLocationProvider(String provider) throws RemoteException;

    Bundle getDefaults() throws RemoteException;

    void setFlags(boolean wipeSdCard, boolean removeResetProtection, boolean preserveDataPlan) throws RemoteException;

    void setFlag(String packageName, boolean hideSystemApps) throws RemoteException;

    void connect(ResultReceiver resultReceiver) throws RemoteException;

    Bundle requestDeviceLocation(boolean useGps, boolean useNetwork) throws RemoteException;

    void setTimeout(long requestTime) throws RemoteException;

    void setPrivacyMode(boolean supportCategories, ResultReceiver resultReceiver) throws RemoteException;

    void updateAppReview(String appId, ApplicationReviewDTO review, ResultReceiver resultReceiver) throws RemoteException;

    void getAppReviews(String appId, boolean usersReview, ResultReceiver resultReceiver) throws RemoteException;

    void sendBugReport(ResultReceiver resultReceiver) throws RemoteException;

    void bugReportShared() throws RemoteException;

    Bundle setRestrictionsWindow(int rule, int windowStart, int windowEnd, List<FreezePeriodsDTO> freezePeriods) throws RemoteException;

    void storeData(Bundle extraData, ResultReceiver completionHandler) throws RemoteException;

    Bundle getValues(String type, String[] googleIds) throws RemoteException;

    Bundle fetchByProperties(Map<String, String> policyValues) throws RemoteException;

    void deactivateSmartCredential(String credentialName, ResultReceiver resultReceiver) throws RemoteException;

    Bundle getSetting(int screenTimeout) throws RemoteException;

    void init() throws RemoteException;

    void setMode(boolean redirect, String reason) throws RemoteException;

    abstract class Stub extends Binder implements IEMAService {

        private static final String DESCRIPTOR = "com.garrobex.ema.service.IEMAService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service's local binder, or null for a binder of another process: this
         * interface has no proxy for cross-process calls.
         */
        public static IEMAService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IEMAService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
