package com.solmetro.gt.MDMProvider;

/**
 * A compliance state change: whether the device complies, for which type of check, and details.
 */
public class ComplianceStatus {
    private boolean mComplianceStatus;
    private String mComplianceType;
    private String mComplianceInfo;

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
