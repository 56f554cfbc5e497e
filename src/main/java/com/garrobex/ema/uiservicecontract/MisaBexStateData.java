/*
 * Carries a string-to-string policy map across Android IPC as a Parcelable. writeToParcel flattens
 * the map with Parcel.writeMap, and CREATOR rebuilds it through the private Parcel constructor,
 * which picks a typed or an untyped read depending on the platform release.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * Holds IT policy values as key/value pairs
 */
public class MisaBexStateData implements Parcelable {

    /**
     * Stays null until setPolicies is called or a parcel is read. After unparceling it holds the
     * HashMap built by readHashMap, not the map the sender set.
     */
    private Map<String,String> policies;

    public MisaBexStateData()
    {
    }

    private MisaBexStateData(Parcel in)
    {
        Map<String,String> map;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            map = (Map<String,String>) in.readHashMap(Map.class.getClassLoader());
        }
        else {
            map = in.readHashMap(Map.class.getClassLoader(), String.class, String.class);
        }
        policies = map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPolicies(Map<String,String> policies)
    {
        this.policies = policies;
    }

    public Map<String,String> getPolicies()
    {
        return policies;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Map map = policies;
        parcel.writeMap(map);
    }

    public static final transient Parcelable.Creator<MisaBexStateData> CREATOR = new Parcelable.Creator<MisaBexStateData>()
    {

        @Override
        public MisaBexStateData[] newArray(int i) {
            return new MisaBexStateData[i];
        }

        @Override
        public MisaBexStateData createFromParcel(Parcel parcel) {
            return new MisaBexStateData(parcel);
        }
    };
}
