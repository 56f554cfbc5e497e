package com.solmetro.gt.MDMProvider;

/**
 * A compliance state change: whether the device complies, for which type of check, and details.
 */
public class ComplianceStatus {
    private final boolean mComplianceStatus;
    private final String mComplianceType;
    private final String mComplianceInfo;

    public ComplianceStatus(boolean complianceStatus, String complianceType, String complianceInfo) {
        mComplianceStatus = complianceStatus;
        mComplianceType = complianceType;
        mComplianceInfo = complianceInfo;
    }

    public boolean getComplianceStatus() {
        return mComplianceStatus;
    }

    public String getComplianceType() {
        return mComplianceType;
    }

    public String getComplianceInfo() {
        return mComplianceInfo;
    }
}
