package com.garrobex.ema.service;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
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
 * The Stub serves callers in the same process and, through onTransact, the Proxy that asInterface
 * hands to callers of another process or user.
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

        static final int TRANSACTION_computeScore = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setRestrictions = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_publishState = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unhidePersonalApplications = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getWifiMacAddress = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_wipeData = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_showConsentBanner = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getAccessState = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getCertificate = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getLocations = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getDeviceId = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getAppStatuses = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_deleteProfile = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_updateLists = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getStatusCodes = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_submitProperties = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getAvailability = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_clearData = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_getLastReport = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_getAppDetails = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_verifyPassword = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_clearResetPasswordToken = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_getSerialNumber = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_getInventory = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_addApns = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_updateApns = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_setOverrideApn = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_checkLocationProvider = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_getDefaults = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_setFlags = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_setFlag = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_requestDeviceLocation = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_setRestrictionsWindow = IBinder.FIRST_CALL_TRANSACTION + 33;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service's local binder, or for a binder of another process or user (the
         * device admin target user's service) a Proxy that marshals the calls to it.
         */
        public static IEMAService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IEMAService) {
                return (IEMAService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_computeScore: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean arg0 = 0 != data.readInt();
                    long arg1 = data.readLong();
                    float arg2 = data.readFloat();
                    Bundle result = computeScore(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_setRestrictions: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    Bundle arg1 = data.readTypedObject(Bundle.CREATOR);
                    Bundle result = setRestrictions(arg0, arg1);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_publishState: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0 = data.readTypedObject(Bundle.CREATOR);
                    publishState(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unhidePersonalApplications: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> arg0 = data.createStringArrayList();
                    boolean arg1 = 0 != data.readInt();
                    unhidePersonalApplications(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getWifiMacAddress: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getWifiMacAddress();
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_wipeData: {
                    data.enforceInterface(DESCRIPTOR);
                    wipeData();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_showConsentBanner: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    Bundle result = showConsentBanner(arg0);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getAccessState: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean arg0 = 0 != data.readInt();
                    Bundle result = getAccessState(arg0);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getCertificate: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    Bundle result = getCertificate(arg0);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getLocations: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    Bundle result = getLocations(arg0);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getDeviceId: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getDeviceId();
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getAppStatuses: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> arg0 = data.createStringArrayList();
                    Bundle result = getAppStatuses(arg0);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_deleteProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    deleteProfile(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateLists: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> arg0 = data.createStringArrayList();
                    List<String> arg1 = data.createStringArrayList();
                    boolean arg2 = 0 != data.readInt();
                    updateLists(arg0, arg1, arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getStatusCodes: {
                    data.enforceInterface(DESCRIPTOR);
                    int[] arg0 = data.createIntArray();
                    Bundle result = getStatusCodes(arg0);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_submitProperties: {
                    data.enforceInterface(DESCRIPTOR);
                    Map arg0 = data.readHashMap(getClass().getClassLoader());
                    Bundle result = submitProperties(arg0);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getAvailability: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getAvailability();
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_clearData: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    clearData(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getLastReport: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getLastReport();
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getAppDetails: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    Bundle result = getAppDetails(arg0);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_verifyPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    char[] arg0 = data.createCharArray();
                    byte[] arg1 = data.createByteArray();
                    Bundle result = verifyPassword(arg0, arg1);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_clearResetPasswordToken: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = clearResetPasswordToken();
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getStatus();
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getSerialNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getSerialNumber();
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getInventory: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getInventory();
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_addApns: {
                    data.enforceInterface(DESCRIPTOR);
                    List<ApnDTO> arg0 = data.createTypedArrayList(ApnDTO.CREATOR);
                    Bundle result = addApns(arg0);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_updateApns: {
                    data.enforceInterface(DESCRIPTOR);
                    List<ApnDTO> arg0 = data.createTypedArrayList(ApnDTO.CREATOR);
                    Bundle result = updateApns(arg0);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_setOverrideApn: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean arg0 = 0 != data.readInt();
                    Bundle result = setOverrideApn(arg0);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_checkLocationProvider: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    Bundle result = checkLocationProvider(arg0);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getDefaults: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getDefaults();
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_setFlags: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean arg0 = 0 != data.readInt();
                    boolean arg1 = 0 != data.readInt();
                    boolean arg2 = 0 != data.readInt();
                    setFlags(arg0, arg1, arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setFlag: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    boolean arg1 = 0 != data.readInt();
                    setFlag(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestDeviceLocation: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean arg0 = 0 != data.readInt();
                    boolean arg1 = 0 != data.readInt();
                    Bundle result = requestDeviceLocation(arg0, arg1);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_setRestrictionsWindow: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    List<FreezePeriodsDTO> arg3 = data.createTypedArrayList(FreezePeriodsDTO.CREATOR);
                    Bundle result = setRestrictionsWindow(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Marshals the calls that reach the service of the device admin target user through
         * DeviceAdminServiceBinder; the other methods are served in-process only.
         */
        private static class Proxy implements IEMAService {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Writes the arguments of one call after the interface token. */
            private interface Arguments {
                void write(Parcel data);
            }

            /** Sends one call to the remote service; returns its Bundle answer when it has one, else null. */
            private Bundle call(int code, Arguments arguments, boolean answers) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    arguments.write(data);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return answers ? reply.readTypedObject(Bundle.CREATOR) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle computeScore(boolean useNetwork, long minTime, float minDistance) throws RemoteException {
                return call(TRANSACTION_computeScore, data -> {
                    data.writeInt(useNetwork ? 1 : 0);
                    data.writeLong(minTime);
                    data.writeFloat(minDistance);
                }, true);
            }

            @Override
            public Bundle setRestrictions(String version, Bundle params) throws RemoteException {
                return call(TRANSACTION_setRestrictions, data -> {
                    data.writeString(version);
                    data.writeTypedObject(params, 0);
                }, true);
            }

            @Override
            public void publishState(Bundle deviceOwnerEvent) throws RemoteException {
                call(TRANSACTION_publishState, data -> data.writeTypedObject(deviceOwnerEvent, 0), false);
            }

            @Override
            public void unhidePersonalApplications(List<String> applicationsToUnhide, boolean hideSystemApps) throws RemoteException {
                call(TRANSACTION_unhidePersonalApplications, data -> {
                    data.writeStringList(applicationsToUnhide);
                    data.writeInt(hideSystemApps ? 1 : 0);
                }, false);
            }

            @Override
            public Bundle getWifiMacAddress() throws RemoteException {
                return call(TRANSACTION_getWifiMacAddress, data -> { }, true);
            }

            @Override
            public void wipeData() throws RemoteException {
                call(TRANSACTION_wipeData, data -> { }, false);
            }

            @Override
            public Bundle showConsentBanner(String consentBannerMessage) throws RemoteException {
                return call(TRANSACTION_showConsentBanner, data -> data.writeString(consentBannerMessage), true);
            }

            @Override
            public Bundle getAccessState(boolean force) throws RemoteException {
                return call(TRANSACTION_getAccessState, data -> data.writeInt(force ? 1 : 0), true);
            }

            @Override
            public Bundle getCertificate(String provider) throws RemoteException {
                return call(TRANSACTION_getCertificate, data -> data.writeString(provider), true);
            }

            @Override
            public Bundle getLocations(int nbLocations) throws RemoteException {
                return call(TRANSACTION_getLocations, data -> data.writeInt(nbLocations), true);
            }

            @Override
            public Bundle getDeviceId() throws RemoteException {
                return call(TRANSACTION_getDeviceId, data -> { }, true);
            }

            @Override
            public Bundle getAppStatuses(List<String> locations) throws RemoteException {
                return call(TRANSACTION_getAppStatuses, data -> data.writeStringList(locations), true);
            }

            @Override
            public void deleteProfile(String profileMessage) throws RemoteException {
                call(TRANSACTION_deleteProfile, data -> data.writeString(profileMessage), false);
            }

            @Override
            public void updateLists(List<String> newDisabledAppList, List<String> oldDisabledAppList, boolean hideSystemApps) throws RemoteException {
                call(TRANSACTION_updateLists, data -> {
                    data.writeStringList(newDisabledAppList);
                    data.writeStringList(oldDisabledAppList);
                    data.writeInt(hideSystemApps ? 1 : 0);
                }, false);
            }

            @Override
            public Bundle getStatusCodes(int[] apnIds) throws RemoteException {
                return call(TRANSACTION_getStatusCodes, data -> data.writeIntArray(apnIds), true);
            }

            @Override
            public Bundle submitProperties(Map messageTypesMap) throws RemoteException {
                return call(TRANSACTION_submitProperties, data -> data.writeMap(messageTypesMap), true);
            }

            @Override
            public Bundle getAvailability() throws RemoteException {
                return call(TRANSACTION_getAvailability, data -> { }, true);
            }

            @Override
            public void clearData(String logIdBundle) throws RemoteException {
                call(TRANSACTION_clearData, data -> data.writeString(logIdBundle), false);
            }

            @Override
            public Bundle getLastReport() throws RemoteException {
                return call(TRANSACTION_getLastReport, data -> { }, true);
            }

            @Override
            public Bundle getAppDetails(String restrictedAppsList) throws RemoteException {
                return call(TRANSACTION_getAppDetails, data -> data.writeString(restrictedAppsList), true);
            }

            @Override
            public Bundle verifyPassword(char[] password, byte[] resetToken) throws RemoteException {
                return call(TRANSACTION_verifyPassword, data -> {
                    data.writeCharArray(password);
                    data.writeByteArray(resetToken);
                }, true);
            }

            @Override
            public Bundle clearResetPasswordToken() throws RemoteException {
                return call(TRANSACTION_clearResetPasswordToken, data -> { }, true);
            }

            @Override
            public Bundle getStatus() throws RemoteException {
                return call(TRANSACTION_getStatus, data -> { }, true);
            }

            @Override
            public Bundle getSerialNumber() throws RemoteException {
                return call(TRANSACTION_getSerialNumber, data -> { }, true);
            }

            @Override
            public Bundle getInventory() throws RemoteException {
                return call(TRANSACTION_getInventory, data -> { }, true);
            }

            @Override
            public Bundle addApns(List<ApnDTO> apns) throws RemoteException {
                return call(TRANSACTION_addApns, data -> data.writeTypedList(apns), true);
            }

            @Override
            public Bundle updateApns(List<ApnDTO> apns) throws RemoteException {
                return call(TRANSACTION_updateApns, data -> data.writeTypedList(apns), true);
            }

            @Override
            public Bundle setOverrideApn(boolean enableOverride) throws RemoteException {
                return call(TRANSACTION_setOverrideApn, data -> data.writeInt(enableOverride ? 1 : 0), true);
            }

            @Override
            public Bundle checkLocationProvider(String provider) throws RemoteException {
                return call(TRANSACTION_checkLocationProvider, data -> data.writeString(provider), true);
            }

            @Override
            public Bundle getDefaults() throws RemoteException {
                return call(TRANSACTION_getDefaults, data -> { }, true);
            }

            @Override
            public void setFlags(boolean wipeSdCard, boolean removeResetProtection, boolean preserveDataPlan) throws RemoteException {
                call(TRANSACTION_setFlags, data -> {
                    data.writeInt(wipeSdCard ? 1 : 0);
                    data.writeInt(removeResetProtection ? 1 : 0);
                    data.writeInt(preserveDataPlan ? 1 : 0);
                }, false);
            }

            @Override
            public void setFlag(String packageName, boolean hideSystemApps) throws RemoteException {
                call(TRANSACTION_setFlag, data -> {
                    data.writeString(packageName);
                    data.writeInt(hideSystemApps ? 1 : 0);
                }, false);
            }

            @Override
            public Bundle requestDeviceLocation(boolean useGps, boolean useNetwork) throws RemoteException {
                return call(TRANSACTION_requestDeviceLocation, data -> {
                    data.writeInt(useGps ? 1 : 0);
                    data.writeInt(useNetwork ? 1 : 0);
                }, true);
            }

            @Override
            public Bundle setRestrictionsWindow(int rule, int windowStart, int windowEnd, List<FreezePeriodsDTO> freezePeriods) throws RemoteException {
                return call(TRANSACTION_setRestrictionsWindow, data -> {
                    data.writeInt(rule);
                    data.writeInt(windowStart);
                    data.writeInt(windowEnd);
                    data.writeTypedList(freezePeriods);
                }, true);
            }

            @Override public void bindService(ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void setLocale(String gdAuthToken) { throw new UnsupportedOperationException(); }
            @Override public Bundle getPolicy(String loggingType) { throw new UnsupportedOperationException(); }
            @Override public void replaceLists(List<String> permissionsGranted, List<String> permissionsNeverAskAgain) { throw new UnsupportedOperationException(); }
            @Override public void openSession(String appId, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void clearCache(ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void installApk(String appId) { throw new UnsupportedOperationException(); }
            @Override public Bundle getPolicies() { throw new UnsupportedOperationException(); }
            @Override public void sendCsrForPo(String csrRequest, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void acceptLocation(boolean accepted, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void uninstall(String goodDeviceId) { throw new UnsupportedOperationException(); }
            @Override public Bundle completePersonalEnrollment() { throw new UnsupportedOperationException(); }
            @Override public void disablePersonalApplications(List<String> newDisabledApps, List<String> oldDisabledApps) { throw new UnsupportedOperationException(); }
            @Override public void showMessage(String packageName) { throw new UnsupportedOperationException(); }
            @Override public Bundle getVersion() { throw new UnsupportedOperationException(); }
            @Override public void applyKioskMode() { throw new UnsupportedOperationException(); }
            @Override public void checkLicense(String appPackageName, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void stop() { throw new UnsupportedOperationException(); }
            @Override public void setDebugMode(boolean isWiped) { throw new UnsupportedOperationException(); }
            @Override public Bundle getUsage(boolean enable) { throw new UnsupportedOperationException(); }
            @Override public void shutdown() { throw new UnsupportedOperationException(); }
            @Override public void enforcePassword() { throw new UnsupportedOperationException(); }
            @Override public void pause() { throw new UnsupportedOperationException(); }
            @Override public void refresh() { throw new UnsupportedOperationException(); }
            @Override public void getAppCatalog(ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void removeSetting(String rebootReason) { throw new UnsupportedOperationException(); }
            @Override public void resume() { throw new UnsupportedOperationException(); }
            @Override public void startService() { throw new UnsupportedOperationException(); }
            @Override public void applyBundle(Bundle bugReport) { throw new UnsupportedOperationException(); }
            @Override public void sync() { throw new UnsupportedOperationException(); }
            @Override public void submitRequest(Bundle extraData, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void deleteItem(String csrTokenString, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void removeItems(List<String> policyList) { throw new UnsupportedOperationException(); }
            @Override public void verifyCode(String application, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void sendMessage(Bundle contents, String result, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void fetchData(String type, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void enableFeature(String durationHours, boolean is24HourFormat, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void dispatch(String type, Bundle value, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public Bundle processBundles(List<Bundle> loggingItems) { throw new UnsupportedOperationException(); }
            @Override public void reset() { throw new UnsupportedOperationException(); }
            @Override public void verifyCertPassword(Bundle bundle, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void userUnmanage() { throw new UnsupportedOperationException(); }
            @Override public Bundle getConfiguration() { throw new UnsupportedOperationException(); }
            @Override public Bundle restorePlayServices() { throw new UnsupportedOperationException(); }
            @Override public void requestUpdate(ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void cancel(ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void saveConfig(Bundle extraData, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void setCredentials(String groupName, SmartCredentialParameter credential, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void updateConfig(Bundle server) { throw new UnsupportedOperationException(); }
            @Override public void checkPasswordSufficiency(ResultReceiver passwordSufficiencyStatus) { throw new UnsupportedOperationException(); }
            @Override public void setEnabled(boolean forceRefresh, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void requestSync(ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public Bundle validateProperties(Map<String, String> propertyMap) { throw new UnsupportedOperationException(); }
            @Override public void handleEvent(Bundle bundle) { throw new UnsupportedOperationException(); }
            @Override public void authenticate(String groupName, Intent credentialIntent, SecureCharValue password, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void sendBroadcast(Bundle extraData, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void registerDevice(String appId, String appVersionId, String baseUrl, boolean isAppHosted, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void applyProperties(Map<String, String> policyValues, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void verifySsamUrl(Bundle ssamUrl, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void unlock(ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void getCertificateStatus(Intent changeIntent) { throw new UnsupportedOperationException(); }
            @Override public void saveState(String requestType, Bundle bundle, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void connect(ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void setTimeout(long requestTime) { throw new UnsupportedOperationException(); }
            @Override public void setPrivacyMode(boolean supportCategories, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void updateAppReview(String appId, ApplicationReviewDTO review, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void getAppReviews(String appId, boolean usersReview, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void sendBugReport(ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public void bugReportShared() { throw new UnsupportedOperationException(); }
            @Override public void storeData(Bundle extraData, ResultReceiver completionHandler) { throw new UnsupportedOperationException(); }
            @Override public Bundle getValues(String type, String[] googleIds) { throw new UnsupportedOperationException(); }
            @Override public Bundle fetchByProperties(Map<String, String> policyValues) { throw new UnsupportedOperationException(); }
            @Override public void deactivateSmartCredential(String credentialName, ResultReceiver resultReceiver) { throw new UnsupportedOperationException(); }
            @Override public Bundle getSetting(int screenTimeout) { throw new UnsupportedOperationException(); }
            @Override public void init() { throw new UnsupportedOperationException(); }
            @Override public void setMode(boolean redirect, String reason) { throw new UnsupportedOperationException(); }
        }
    }
}
