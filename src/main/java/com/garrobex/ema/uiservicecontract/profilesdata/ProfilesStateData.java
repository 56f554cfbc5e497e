/*
 * Bundles the whole profile state, six single settings objects and nine typed lists, into one
 * Parcelable exposed through public fields. writeToParcel emits the six objects with
 * writeParcelable and then the nine lists with writeTypedList. The private constructor, reached
 * through CREATOR, reads the objects first (choosing its read call by API level) and then the
 * lists, in the same sequence. A null object or a null list is written with a null marker and
 * comes back as null.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import app.device2.CompatHelper;

import java.util.List;

public class ProfilesStateData implements Parcelable {
    public ActiveSyncData activeSync;
    public Bb2afData toggleValue;
    public List<EmailData> emails;
    public GoodDynamicsData goodDynamics;
    public LocationData location;
    public ProtectionData protection;
    public List<VpnData> vpns;
    public List<ApnData> apns;
    public List<WiFiData> wifis;
    public List<CaCertData> caCerts;
    public CertStatusData certStatus;
    public List<UserCertData> userCerts;
    public List<CredentialCertData> credentialCerts;
    public List<ScepData> scepData;
    public List<UserCredentialData> userCredentials;

    public ProfilesStateData() {
    }

    private ProfilesStateData(Parcel in) {
        // From API 33 the typed readParcelable receives both the class loader and the expected
        // class. Below API 33 CompatHelper gets only the class loader, and each result is cast to
        // its field type.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activeSync = in.readParcelable(ActiveSyncData.class.getClassLoader(),
                    ActiveSyncData.class);
            toggleValue = in.readParcelable(Bb2afData.class.getClassLoader(),
                    Bb2afData.class);
            goodDynamics = in.readParcelable(GoodDynamicsData.class.getClassLoader(),
                    GoodDynamicsData.class);
            location = in.readParcelable(LocationData.class.getClassLoader(),
                    LocationData.class);
            protection = in.readParcelable(ProtectionData.class.getClassLoader(),
                    ProtectionData.class);
            certStatus =
                    in.readParcelable(CertStatusData.class.getClassLoader(), CertStatusData.class);
        } else {
            activeSync = (ActiveSyncData) CompatHelper.readParcelable(in, ActiveSyncData.class.getClassLoader());
            toggleValue = (Bb2afData) CompatHelper.readParcelable(in, Bb2afData.class.getClassLoader());
            goodDynamics = (GoodDynamicsData) CompatHelper.readParcelable(in, GoodDynamicsData.class.getClassLoader());
            location = (LocationData) CompatHelper.readParcelable(in, LocationData.class.getClassLoader());
            protection = (ProtectionData) CompatHelper.readParcelable(in, ProtectionData.class.getClassLoader());
            certStatus = (CertStatusData) CompatHelper.readParcelable(in, CertStatusData.class.getClassLoader());
        }
        // Both branches read the lists only after all six objects, because writeToParcel emits
        // them in that order. Each list uses its element type's CREATOR to rebuild the entries.
        emails = in.createTypedArrayList(EmailData.CREATOR);
        vpns = in.createTypedArrayList(VpnData.CREATOR);
        apns = in.createTypedArrayList(ApnData.CREATOR);
        wifis = in.createTypedArrayList(WiFiData.CREATOR);
        caCerts = in.createTypedArrayList(CaCertData.CREATOR);
        userCerts = in.createTypedArrayList(UserCertData.CREATOR);
        credentialCerts = in.createTypedArrayList(CredentialCertData.CREATOR);
        scepData = in.createTypedArrayList(ScepData.CREATOR);
        userCredentials = in.createTypedArrayList(UserCredentialData.CREATOR);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the parcel constructor
        dest.writeParcelable(activeSync, flags);
        dest.writeParcelable(toggleValue, flags);
        dest.writeParcelable(goodDynamics, flags);
        dest.writeParcelable(location, flags);
        dest.writeParcelable(protection, flags);
        dest.writeParcelable(certStatus, flags);
        // writeTypedList stores the count and each entry's own fields but not its class, which is
        // why the reader must name the exact CREATOR for each list.
        dest.writeTypedList(emails);
        dest.writeTypedList(vpns);
        dest.writeTypedList(apns);
        dest.writeTypedList(wifis);
        dest.writeTypedList(caCerts);
        dest.writeTypedList(userCerts);
        dest.writeTypedList(credentialCerts);
        dest.writeTypedList(scepData);
        dest.writeTypedList(userCredentials);
    }

    public static final Creator<ProfilesStateData> CREATOR = new Creator<ProfilesStateData>() {
        @Override
        public ProfilesStateData createFromParcel(Parcel in) {
            return new ProfilesStateData(in);
        }

        @Override
        public ProfilesStateData[] newArray(int size) {
            return new ProfilesStateData[size];
        }
    };
}
