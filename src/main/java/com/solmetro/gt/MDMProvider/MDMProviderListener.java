package com.solmetro.gt.MDMProvider;

/**
 * The app's side of the MDM provider: answers status requests from consumers and receives the
 * device ID, compliance changes and enrollment keys.
 */
public interface MDMProviderListener {
    boolean onStatusRequest();

    MDMStatus onStatusRequestV2();

    String getEnrollmentFailureReason();

    void onComplianceStateChange(ComplianceStatus complianceStatus);

    void onDeviceID(String deviceID);

    void onEnrollmentKey(String url, String enrollmentKey, String emailAddress);
}
