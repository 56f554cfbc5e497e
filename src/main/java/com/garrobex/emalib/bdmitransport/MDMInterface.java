/*
 * Declares the client's operations against a device-management server: enrollment, reports sent up
 * as DTOs, and reads that come back as DTOs, ItemLists, string maps or single strings. Every
 * method except isBdmiSigningActive declares NetworkException, and most pair it with MdmException.
 * However, enroll, getEnrolmentState, markAppSeen and requestCertificateStatus declare a different
 * or shorter set, so callers cannot handle failures the same way for every call. Passwords are
 * passed as SecureCharValue rather than String.
 */
package com.garrobex.emalib.bdmitransport;

import app.device2.NetworkException;

import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.SecureCharValue;
import com.garrobex.emalib.util.TransportException;
import com.garrobex.emalib.util.ServiceErrorException;
import com.brarovia.mdm.v1.dto.ApplicationDetails;
import com.brarovia.mdm.v1.dto.ApplicationInfo;
import com.brarovia.mdm.v1.dto.ApplicationReviewSummaries;
import com.brarovia.mdm.v1.dto.ApplicationReviewType;
import com.brarovia.mdm.v1.dto.ApplicationReviews;
import com.brarovia.mdm.v1.dto.Certificate;
import com.brarovia.mdm.v1.dto.CertificateCredentialList;
import com.brarovia.mdm.v1.dto.CertificateSigningResponse;
import com.brarovia.mdm.v1.dto.CertificateStatusRequest;
import com.brarovia.mdm.v1.dto.CommandList;
import com.brarovia.mdm.v1.dto.CommandStatus;
import com.brarovia.mdm.v1.dto.ComplianceRuleStatuses;
import com.brarovia.mdm.v1.dto.ConfigGroupList;
import com.brarovia.mdm.v1.dto.DeviceCapabilities;
import com.brarovia.mdm.v1.dto.DeviceLogs;
import com.brarovia.mdm.v1.dto.DeviceStatus;
import com.brarovia.mdm.v1.dto.EnrolmentState;
import com.brarovia.mdm.v1.dto.GeoPoint;
import com.brarovia.mdm.v1.dto.GeoPoints;
import com.brarovia.mdm.v1.dto.GoodSdkInfo;
import com.brarovia.mdm.v1.dto.HardwareInfo;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.L10NMessages;
import com.brarovia.mdm.v1.dto.NotificationRegistrationInfo;
import com.brarovia.mdm.v1.dto.ProfileConfigItem;
import com.brarovia.mdm.v1.dto.SoftwareInfo;

import java.io.OutputStream;
import java.util.Map;

import credentials.KeyStoreEntry;

import x1.KeyMaterial;
import x1.KnoxServiceException;
import x1.KnoxLicenseResponse;
import x1.KnoxLicenseRequest;
import x1.KnoxStatus;
import x1.SeedResponse;

/**
 * The generic fetchConfig ties its return type T to the Class argument, so fetchConfig(name,
 * X.class) is typed as X without a cast.
 */
public interface MDMInterface {

    /**
     * Unlike the others, declares KnoxServiceException instead of MdmException. The caller supplies the
     * server build version.
     */
    EnrolmentState getEnrolmentState(int serverBuildVersion)
            throws NetworkException, KnoxServiceException;

    /**
     * Enrolls the device: the server signs a new client key and answers with the key store entry
     * that the client then installs.
     */
    KeyStoreEntry enroll(String deviceId, String serverUrl, String userName, SecureCharValue password, String perimeterId,
                         boolean validateServerCert, boolean androidManagement) throws NetworkException, TransportException;

    /**
     * Whether the server's last answer said that it signs its payloads.
     */
    boolean isBdmiSigningActive();

    /**
     * Declares both NetworkException and MdmException, so a failed check shows up as an exception
     * that callers must catch, not as a false result.
     */
    boolean isEnrolled() throws NetworkException, MdmException;

    void performCheckIn() throws NetworkException, MdmException;

    /**
     * Asks the server to start a Play Integrity attestation of this device.
     */
    void requestPlayIntegrityAttestation() throws NetworkException, MdmException;

    /**
     * Asks the server to start a SafetyNet attestation of this device.
     */
    void requestSafetyNetAttestation() throws NetworkException, MdmException;

    /**
     * Returns the same ApplicationReviewType as getApplicationReviewType, which also takes an
     * ItemList along with the package name.
     */
    ApplicationReviewType getReviewType(String appName)
            throws NetworkException, MdmException;

    L10NMessages getLocalizedMessages() throws NetworkException, MdmException;

    /**
     * Declares only NetworkException. The answer is a KnoxStatus, which is a different type from
     * this package's CertificateStatus enum.
     */
    KnoxStatus requestCertificateStatus(
            CertificateStatusRequest statusReq)
            throws NetworkException;

    void applyConfigGroups(ConfigGroupList configGroups)
            throws NetworkException, MdmException;

    void reportDeviceCapabilities(DeviceCapabilities capabilities)
            throws NetworkException, MdmException;

    void reportSdkInfo(GoodSdkInfo sdkInfo)
            throws NetworkException, MdmException;

    void reportDeviceStatus(DeviceStatus status)
            throws NetworkException, MdmException;

    void resetDeviceState() throws NetworkException, MdmException;

    void reportSoftwareInfo(SoftwareInfo softwareInfo)
            throws NetworkException, MdmException;

    ApplicationReviewSummaries getApplicationReviewSummaries()
            throws NetworkException, MdmException;

    ApplicationDetails getApplicationDetails(String applicationName,
                                             String applicationVersion, boolean force) throws NetworkException,
            MdmException;

    Map<String, String> getDeviceProperties()
            throws NetworkException, MdmException;

    void reportHardwareInfo(HardwareInfo hardwareInfo)
            throws NetworkException, MdmException;

    CommandList getPendingCommands() throws NetworkException, MdmException;

    void reportCommandStatus(String commandId, CommandStatus status)
            throws NetworkException, MdmException;

    void reportGeoPoints(GeoPoints geoPoints)
            throws NetworkException, MdmException;

    /**
     * Sends a single GeoPoint, while reportGeoPoints sends the GeoPoints type.
     */
    void reportLocation(GeoPoint location)
            throws NetworkException, MdmException;

    void sendDeviceLogs(DeviceLogs logs)
            throws NetworkException, MdmException;

    void uploadDeviceLogs(DeviceLogs logs)
            throws NetworkException, MdmException;

    ApplicationInfo getApplicationInfo(String packagename)
            throws NetworkException, MdmException;

    ApplicationReviews getApplicationReviews(String packagename)
            throws NetworkException, MdmException;

    /**
     * Declares ServiceErrorException where most methods here declare MdmException, so error
     * handling written for those methods needs its own clause here.
     */
    void markAppSeen(String appName) throws NetworkException, ServiceErrorException;

    /**
     * Turns a config String into an ItemList, and can fail with network errors as well as with
     * MdmException.
     */
    ItemList parseConfig(String config) throws NetworkException, MdmException;

    void refreshState() throws NetworkException, MdmException;

    Certificate getCertificate() throws NetworkException, MdmException;

    void registerNotifications(NotificationRegistrationInfo info)
            throws NetworkException, MdmException;

    void sendKeepAlive() throws NetworkException, MdmException;

    CertificateCredentialList getCertificateCredentials(String id)
            throws NetworkException, MdmException;

    <T> T fetchConfig(String name, Class<T> type) throws NetworkException, MdmException;

    /**
     * Takes the store password as a SecureCharValue, as enroll does, and returns KeyMaterial. The
     * replace and release arguments are independent boolean switches.
     */
    KeyMaterial importKeyEntry(String alias, String fmt, String csrId, SecureCharValue storePass, String salt,
                            boolean replace, boolean release) throws NetworkException, MdmException;

    KnoxLicenseResponse requestKnoxLicense(KnoxLicenseRequest licReq,
                                   boolean flag) throws NetworkException, MdmException;

    /**
     * Takes and returns raw byte arrays, with fmt given as a String, and can fail on the network
     * like the other calls.
     */
    byte[] transformData(String fmt, byte[] data)
            throws NetworkException, MdmException;

    SeedResponse requestSeed(ItemList items)
            throws NetworkException, MdmException;

    /** Sends a work profile's certification request (Base64 of its DER); the answer carries the certificate signed for it. */
    CertificateSigningResponse requestProfileOwnerCertificate(String csr)
            throws NetworkException, MdmException;

    /**
     * Names the class with a String, unlike fetchConfig and getProfileConfigItem, which take Class
     * objects.
     */
    ItemList fetchItemsFor(String className)
            throws NetworkException, MdmException;

    ItemList getAllItems() throws NetworkException, MdmException;

    /** The permissions the server grants one application, as items named by permission. */
    ItemList getPermissions(String appId) throws NetworkException, MdmException;

    ApplicationReviewType getApplicationReviewType(String packagename, ItemList items) throws NetworkException, MdmException;

    void deleteAppReview(String packagename) throws NetworkException, MdmException;

    /**
     * Takes two Strings, category and path, and returns the result as an ItemList, the same result
     * type as fetchItemsFor, getAllItems and listItems.
     */
    ItemList queryItems(String category, String path)
            throws NetworkException, MdmException;

    /**
     * The declared return type is the base ProfileConfigItem whatever subclass clazz names, so
     * callers must cast the result to that subclass themselves.
     */
    ProfileConfigItem getProfileConfigItem(String uuid, Class<? extends ProfileConfigItem> clazz)
            throws NetworkException, MdmException;

    String getConfigValue(String key)
            throws NetworkException, MdmException;

    ItemList listItems(String domain)
            throws NetworkException, MdmException;

    String getItemValue(String domain, String fmt) throws NetworkException, MdmException;

    /**
     * Positions are longs, so a file larger than Integer.MAX_VALUE bytes can still be addressed,
     * even though each call carries only one byte array.
     */
    void uploadFileChunk(String id, byte[] data,
                         long offset, long currentPos, long maxPos)
            throws NetworkException, MdmException;

    void reportComplianceStatuses(ComplianceRuleStatuses ruleStatuses)
            throws NetworkException, MdmException;

    /**
     * Returns an ItemList, while getPendingCommands returns a CommandList, so the two kinds of
     * pending results are handled through different types.
     */
    ItemList getPendingItems() throws NetworkException, MdmException;

    /**
     * replaceItems, updateItems and submitItems each take a whole ItemList and return nothing, so
     * a failure is known only through the thrown exception.
     */
    void replaceItems(ItemList items)
            throws NetworkException, MdmException;

    void updateItems(ItemList items)
            throws NetworkException, MdmException;

    void submitItems(ItemList items)
            throws NetworkException, MdmException;

    /**
     * Submits the answer to a BB2FA authentication request; a busy, forbidden or unauthorized answer
     * from the server is a ServerRequestException.
     */
    void submitBb2faResponse(ItemList response) throws NetworkException, MdmException;

    /** Asks the server for a BB2FA quick authentication of this device. */
    void quickAuth() throws NetworkException, MdmException;

    /** Has the server check an SSAM URL; a URL it refuses fails with an exception. */
    void verifySsamUrl(String url) throws NetworkException, MdmException;

    void deleteProfile(String profileId) throws NetworkException, MdmException;

    /**
     * Returns nothing; the downloaded bytes go into the OutputStream that the caller supplies.
     */
    void downloadFile(String id, OutputStream file, long offset, long guid)
            throws NetworkException, MdmException;

    void deleteCertificate(String certId) throws NetworkException, MdmException;

    String getSettingValue(String key)
            throws NetworkException, MdmException;

    /**
     * Returns settings as a map from String to String, while getSettingValue returns a single
     * String for one key.
     */
    Map<String, String> getSettingsMap(boolean force)
            throws NetworkException, MdmException;

    void removeItem(String id)
            throws NetworkException, MdmException;

    void clearItem(String itemId)
            throws NetworkException, MdmException;

}
