package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This object is the data that is used to register with the MDM Agent.
 */
@SuppressWarnings("WeakerAccess")
public class RegisterRequest implements Parcelable {
    /**
     * Travels as a byte in which 0 means true and 1 means false. Reading treats any non-zero byte
     * as false.
     */
    public boolean isRequest;
    public String clientName;

    public String agentPackageName;
    public String agentServiceClassName;
    public String clientServiceClassName;
    public String clientPackageName;

    public RegisterRequest(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Handle unmarshalling the parcel and provide null for any values that are not available.
     * @param in the Parcel to unmarshall
     */
    private void readFromParcel(Parcel in)
    {
        // Reads must follow writeToParcel's order exactly: flag byte, clientName, then the four
        // package and class names. A null string written reads back as null.
        this.isRequest = in.readByte() == 0;
        this.clientName = in.readString();

        this.agentPackageName = in.readString();
        this.agentServiceClassName = in.readString();
        this.clientServiceClassName = in.readString();
        this.clientPackageName = in.readString();
    }

    /**
     * Indicates that no special contents are included, so just add a zero to the marshall.
     * @return zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by IMDMAgentService.Stub to rebuild a request after a presence flag of 1.
     */
    public static final Creator<RegisterRequest> CREATOR = new Creator<RegisterRequest>() {
        @Override
        public RegisterRequest createFromParcel(Parcel in) {
            return new RegisterRequest(in);
        }

        @Override
        public RegisterRequest[] newArray(int size) {
            return new RegisterRequest[size];
        }
    };

    /**
     * Write data members to given parcel.
     *
     * @param dest to which to write data members
     * @param flags which describe behavior of writing data
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte)(this.isRequest? 0 : 1));
        dest.writeString(this.clientName);

        dest.writeString(this.agentPackageName);
        dest.writeString(this.agentServiceClassName);
        dest.writeString(this.clientServiceClassName);
        dest.writeString(this.clientPackageName);
    }
}
