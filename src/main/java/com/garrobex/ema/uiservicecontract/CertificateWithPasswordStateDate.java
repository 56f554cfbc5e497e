/*
 * Tracks a certificate alias, its password and the result of checking that password, and can be
 * sent across processes as a Parcel. The alias is fixed at construction. The password and
 * verification state are set later through setters and change in place. writeToParcel writes the
 * alias, the password and the state ordinal, and the Parcel constructor reads them back in that
 * order.
 */
package com.garrobex.ema.uiservicecontract;

import util.PlatformCompat;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.emalib.util.SecureCharValue;

@SuppressWarnings("unused")
public class CertificateWithPasswordStateDate implements Parcelable {
    public static final Creator<CertificateWithPasswordStateDate> CREATOR = new Creator<CertificateWithPasswordStateDate>() {
        @Override
        public CertificateWithPasswordStateDate createFromParcel(Parcel in) {
            return new CertificateWithPasswordStateDate(in);
        }

        @Override
        public CertificateWithPasswordStateDate[] newArray(int size) {
            return new CertificateWithPasswordStateDate[size];
        }
    };
    private final String alias;
    private SecureCharValue password;
    /**
     * Starts as NOT_VERIFIED for objects made with the alias constructor. The Parcel constructor
     * overwrites it and can leave it null.
     */
    private VerificationState verificationState = VerificationState.NOT_VERIFIED;

    protected CertificateWithPasswordStateDate(Parcel in) {
        alias = in.readString();
        password = (SecureCharValue) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? in.readParcelable(SecureCharValue.class.getClassLoader(), SecureCharValue.class) : PlatformCompat.readParcelable(in, SecureCharValue.class.getClassLoader()));
        // -1 stands for null. Any other value indexes VerificationState.values(), so VALID written
        // as 2 reads back as VALID, and an int outside 0..2 throws.
        int tmpVerificationState = in.readInt();
        this.verificationState = tmpVerificationState == -1 ? null : VerificationState.values()[tmpVerificationState];
    }

    public CertificateWithPasswordStateDate(String alias) {
        this.alias = alias;
    }

    public void setVerificationState(VerificationState verificationState) {
        this.verificationState = verificationState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPassword(SecureCharValue password) {
        this.password = password;
    }

    public VerificationState getVerificationState() {
        return verificationState;
    }

    public SecureCharValue getPassword() {
        return password;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(alias);
        dest.writeParcelable(password, flags);
        dest.writeInt(verificationState == null ? -1 : verificationState.ordinal());
    }

    /**
     * Constants travel by ordinal, so their order must be the same on both sides of the parcel.
     */
    public enum VerificationState {
        NOT_VERIFIED, ERROR, VALID
    }
}
