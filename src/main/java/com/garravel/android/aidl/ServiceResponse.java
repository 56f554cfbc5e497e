package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class includes data for the MDM Agent service response.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class ServiceResponse implements Parcelable {

    /** ResponseCode for a successful command */
    public final static int SUCCESS = 0;
    /**
     * Compared with SUCCESS by CommandBase; every other value is treated as failure.
     */
    private int responseCode;
    private String responseMesssage;


    public ServiceResponse(int responseCode, String responseMesssage) {
        this.responseCode = responseCode;
        this.responseMesssage = responseMesssage;
    }

    public ServiceResponse(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Handle unmarshalling of the parcel.
     * @param in are the given bytes to unmarshall
     */
    private void readFromParcel(Parcel in)
    {
        // Order must match writeToParcel: code first, then message. A null message round-trips as
        // null.
        this.responseCode = in.readInt();
        this.responseMesssage = in.readString();
    }

    /**
     * Indicates nothing significant is included in the marshalling, hence nothing special in the returned value
     * @return zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Used on both sides of IMDMAgentService to rebuild a response after a presence flag of 1.
     */
    public static final Creator<ServiceResponse> CREATOR = new Creator<ServiceResponse>() {
        @Override
        public ServiceResponse createFromParcel(Parcel in) {
            return new ServiceResponse(in);
        }

        @Override
        public ServiceResponse[] newArray(int size) {
            return new ServiceResponse[size];
        }
    };


    /**
     * Package-private, so only classes in this package read the result.
     */
    int getResponseCode(){
        return responseCode;
    }

    String getResponseMessage(){
        return responseMesssage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(responseCode);
        dest.writeString(responseMesssage);
    }
}
