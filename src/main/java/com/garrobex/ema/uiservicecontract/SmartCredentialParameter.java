/*
 * Bundles a smart credential's id, name, SecureCharValue password, optional description and device
 * id, and moves them between processes as a Parcelable. Callers build it with either public
 * constructor, attach the device id with setDeviceId, and call validate to check the required
 * values. writeToParcel and the private constructor carry all five values in one fixed order.
 */
package com.garrobex.ema.uiservicecontract;

import util.PlatformCompat;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.emalib.util.SecureCharValue;

public final class SmartCredentialParameter implements Parcelable {
    private final String credentialId;
    private final String name;
    private final SecureCharValue registrationPassword;
    private final String description;
    /**
     * The only non-final field: neither public constructor sets it, so it stays null until
     * setDeviceId runs or a parcel supplies it.
     */
    private String deviceId;

    private SmartCredentialParameter(Parcel in) {
        credentialId = in.readString();
        name = in.readString();
        // From API 33 the typed readParcelable checks the class; older releases use
        // PlatformCompat.readParcelable and a cast. Both pass SecureCharValue's class loader so
        // the value can be instantiated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registrationPassword = in.readParcelable(SecureCharValue.class.getClassLoader(), SecureCharValue.class);
        }
        else {
            registrationPassword = (SecureCharValue) PlatformCompat.readParcelable(in, SecureCharValue.class.getClassLoader());
        }
        description = in.readString();
        deviceId = in.readString();
    }

    public SmartCredentialParameter(String credentialId, String name, SecureCharValue registrationPassword)
    {
        this.credentialId = credentialId;
        this.name = name;
        this.registrationPassword = registrationPassword;
        description = null;
    }

    public SmartCredentialParameter(String credentialId, String name, SecureCharValue registrationPassword, String description) {
        this.credentialId = credentialId;
        this.name = name;
        this.registrationPassword = registrationPassword;
        this.description = description;
    }

    /**
     * Checks run in the order id, name, device id, password, so only the first missing value is
     * reported; TextUtils.isEmpty rejects both null and an empty string. No constructor sets
     * deviceId, so this fails unless setDeviceId ran first or the object came from a parcel that
     * carried one.
     */
    public void validate() throws IllegalArgumentException {
        if (TextUtils.isEmpty(credentialId)) throw new IllegalArgumentException("Missing smart credential id");
        if (TextUtils.isEmpty(name)) throw new IllegalArgumentException("Missing smart credential name");
        if (TextUtils.isEmpty(deviceId)) throw new IllegalArgumentException("Missing smart credential device id");
        if (registrationPassword == null) throw new IllegalArgumentException("Missing smart credential registration password");
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDescription() {
        return description;
    }

    public SecureCharValue getRegistrationPassword() {
        return registrationPassword;
    }

    public String getName() {
        return name;
    }

    public String getCredentialId() {
		return credentialId;
	}

	@Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(credentialId);
        parcel.writeString(name);
        parcel.writeParcelable(registrationPassword, i);
        parcel.writeString(description);
        parcel.writeString(deviceId);
    }

    public static final Creator<SmartCredentialParameter> CREATOR = new Creator<SmartCredentialParameter>() {
        @Override
        public SmartCredentialParameter createFromParcel(Parcel in) {
            return new SmartCredentialParameter(in);
        }

        @Override
        public SmartCredentialParameter[] newArray(int size) {
            return new SmartCredentialParameter[size];
        }
    };
}
