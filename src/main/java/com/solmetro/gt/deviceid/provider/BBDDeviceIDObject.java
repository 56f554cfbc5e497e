/*
 * Carries a device id, a status code and a version string across process boundaries as an Android
 * Parcelable. writeToParcel and readFromParcel use the same field order (id, status, version), and
 * CREATOR rebuilds an instance from a parcel through the private constructor.
 */
package com.solmetro.gt.deviceid.provider;

import android.os.Parcel;
import android.os.Parcelable;

public final class BBDDeviceIDObject implements Parcelable {
	
    public static final Parcelable.Creator<BBDDeviceIDObject> CREATOR = new Parcelable.Creator<BBDDeviceIDObject>() {
        public final BBDDeviceIDObject createFromParcel(Parcel source) {
            return new BBDDeviceIDObject(source);
        }

        // Parcelable.Creator
        public final BBDDeviceIDObject[] newArray(int size) {
            return new BBDDeviceIDObject[size];
        }
    };

    private String mDeviceId = "";
    private String mVersion = "1.0.0.0";
    private int mStatus = 0;
    
    private BBDDeviceIDObject(Parcel parcel) {
    	readFromParcel(parcel);
    }

	public BBDDeviceIDObject(String deviceId, int retrieveDeviceIdStatus) {
		mDeviceId = deviceId;
		mStatus = retrieveDeviceIdStatus;
	}

	public int describeContents() {
        return 0;
    }
	  
    public String getDeviceId() {
        return mDeviceId;
    }
    
    public int getDeviceIdStatus() {
        return mStatus;
    }
    
    public String getDeviceIdVersion() {
        return mVersion;
    }
    
    /**
     * Must read in exactly the order writeToParcel writes, because changing one without the other
     * misaligns every later field.
     */
    public void readFromParcel(Parcel paramParcel) {
        mDeviceId = paramParcel.readString();
        mStatus = paramParcel.readInt();
        mVersion = paramParcel.readString();
    }
    
    public void writeToParcel(Parcel paramParcel, int paramInt) {
        paramParcel.writeString(mDeviceId);
        paramParcel.writeInt(mStatus);
        paramParcel.writeString(mVersion);
    }
}
