/*
 * Carries a string-to-string map across a Parcel as two parallel string lists, keys first and then
 * values, and rebuilds the map from them through CREATOR.
 */
package com.garrobex.ema.ui.applications;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HostedAppInstallInfo implements Parcelable {

    private Map<String, String> entries;

    /**
     * Reads the keys list and then the values list, the same order writeToParcel writes them; if
     * the sizes differ, for example keys [a, b] with values [1], it throws
     * InvalidParameterException instead of pairing entries wrongly.
     */
    protected HostedAppInstallInfo(Parcel in) {
        List<String> keys = new ArrayList<>();
        in.readStringList(keys);
        List<String> values = new ArrayList<>();
        in.readStringList(values);
        if (keys.size() != values.size()) {
            throw new InvalidParameterException("Parcelable HostedAppInstallInfo failed to de-serialize");
        }
        entries = new HashMap<>();
        // Entries are paired by index, and a repeated key keeps the later value because
        // HashMap.put overwrites.
        for (int i = 0; i < keys.size(); i++) {
            entries.put(keys.get(i), values.get(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (entries != null && entries.size() > 0) {
            // The keySet and values views of one unmodified HashMap iterate in matching order, so
            // index i in both lists belongs to the same entry.
            List<String> keys = new ArrayList<>(entries.keySet());
            dest.writeStringList(keys);
            List<String> values = new ArrayList<>(entries.values());
            dest.writeStringList(values);
        }
    }

    public static final Creator<HostedAppInstallInfo> CREATOR = new Creator<HostedAppInstallInfo>() {
        @Override
        public HostedAppInstallInfo createFromParcel(Parcel in) {
            return new HostedAppInstallInfo(in);
        }

        @Override
        public HostedAppInstallInfo[] newArray(int size) {
            return new HostedAppInstallInfo[size];
        }
    };
}
