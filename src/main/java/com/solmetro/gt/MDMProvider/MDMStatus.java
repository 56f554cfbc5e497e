package com.solmetro.gt.MDMProvider;

/**
 * The MDM state a provider reports: whether MDM is on, and the reason text sent with it.
 */
public class MDMStatus {
    private final boolean mStatusFlag;
    private final String mStatusString;

    public MDMStatus(boolean statusFlag, String statusString) {
        mStatusFlag = statusFlag;
        mStatusString = statusString;
    }

    public boolean getMDMStatusFlag() {
        return mStatusFlag;
    }

    public String getMDMStatusString() {
        return mStatusString;
    }
}
