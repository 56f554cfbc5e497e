/*
 * Describes one compliance finding: its threat type, whether it blocks or can be resolved, two
 * texts and a list of detail strings. Instances come only from Builder or from a Parcel, because
 * both constructors are private. writeToParcel sends the type as an ordinal (-1 for null), the
 * booleans as bytes and the details as a string list. The Parcel constructor reads that same
 * sequence back.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

@SuppressWarnings("unused")
public final class ComplianceReportItem implements Parcelable {
    public static final Creator<ComplianceReportItem> CREATOR = new Creator<ComplianceReportItem>() {
        @Override
        public ComplianceReportItem createFromParcel(Parcel in) {
            return new ComplianceReportItem(in);
        }

        @Override
        public ComplianceReportItem[] newArray(int size) {
            return new ComplianceReportItem[size];
        }
    };
    private final ThreatType threatType;
    private final boolean blocking;
    private final String description;
    private final String summary;
    private final List<String> details;
    private final boolean resolvable;

    private ComplianceReportItem(final Parcel in) {
        int tmpType = in.readInt();
        // For example, PASSWORD is written as 10 and maps back through values()[10]. An int
        // outside 0..20 that is not -1 throws ArrayIndexOutOfBoundsException.
        threatType = tmpType == -1 ? null : ThreatType.values()[tmpType];
        blocking = in.readByte() != 0;
        description = in.readString();
        summary = in.readString();
        // A details list written as null comes back null, not empty.
        details = in.createStringArrayList();
        resolvable = in.readByte() != 0;
    }

    private ComplianceReportItem(final ThreatType threatType,
                                 final boolean blocking,
                                 final String description,
                                 final String summary,
                                 final List<String> details,
                                 final boolean resolvable) {
        this.threatType = threatType;
        this.blocking = blocking;
        this.description = description;
        this.summary = summary;
        // The details list is kept by reference, not copied.
        this.details = details;
        this.resolvable = resolvable;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isResolvable() {
        return resolvable;
    }

    public List<String> getDetails() {
        return details;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public ThreatType getThreatType() {
        return threatType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay in step with the Parcel constructor: type, blocking, description,
        // summary, details, resolvable.
        dest.writeInt(threatType == null ? -1 : threatType.ordinal());
        dest.writeByte((byte) (blocking ? 1 : 0));
        dest.writeString(description);
        dest.writeString(summary);
        dest.writeStringList(details);
        dest.writeByte((byte) (resolvable ? 1 : 0));
    }

    /**
     * There are twenty-one constants, sent by ordinal. Inserting or reordering one shifts the
     * number of every later constant, so both processes need the same order.
     */
    public enum ThreatType {
        COMPROMISED, MANDATORY_MISSING, MANDATORY_OBSOLETE, OPTIONAL_OBSOLETE,
        UNKNOWN_PRESENT, BLACKLIST_INSTALLED, HARDWARE_RESTRICTED, OS_RESTRICTED,
        SECURITY_SOFTWARE_OBSOLETE, OUT_OF_CONTACT, PASSWORD, PASSWORD_WORKSPACE,
        PASSWORD_DEVICE_AND_WORKSPACE, SAFETY_NET_ATTESTATION_FAILED, PLAY_INTEGRITY_ATTESTATION_FAILED,
        MALWARE,SYSTEM_MALWARE,SIDELOAD,MITMDETECTION,SAFEWIFI,
        UES_THREAT_DETECTED,
    }

    /**
     * Fields start as false or null. An item built with no setters called therefore has a null
     * type, which is parcelled as -1.
     */
    public static class Builder {
        private boolean blocking;
        private List<String> details;
        private String description;
        private String summary;
        private boolean resolvable;
        private ThreatType threatType;

        private Builder() {
        }

        /**
         * Each setter returns this so calls can be chained. Setting a value twice keeps the last
         * one.
         */
        public Builder setBlocking(boolean blocking) {
            this.blocking = blocking;
            return this;
        }

        public Builder setDetails(List<String> details) {
            this.details = details;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setSummary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder setResolvable(boolean resolvable) {
            this.resolvable = resolvable;
            return this;
        }

        public Builder setThreatType(ThreatType threatType) {
            this.threatType = threatType;
            return this;
        }

        /**
         * Each call makes a new item without resetting the builder, so one builder can produce
         * several items.
         */
        public ComplianceReportItem build() {
            return new ComplianceReportItem(threatType, resolvable, summary, description, details, blocking);
        }
    }
}
