/*
 * Wraps one integer language id for passing between processes. writeToParcel writes the int and
 * the private Parcel constructor reads it back.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public final class EulaLanguageData implements Parcelable {
    public static final Creator<EulaLanguageData> CREATOR = new Creator<EulaLanguageData>() {
        @Override
        public EulaLanguageData createFromParcel(Parcel in) {
            return new EulaLanguageData(in);
        }

        @Override
        public EulaLanguageData[] newArray(int size) {
            return new EulaLanguageData[size];
        }
    };
    private final int languageId;

    /**
     * The id is stored without any range check, so any int, negatives included, round-trips
     * unchanged.
     */
    public EulaLanguageData(final int languageId) {
        this.languageId = languageId;
    }

    private EulaLanguageData(final Parcel in) {
        languageId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getLanguageId() {
        return languageId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // With a single field, the order cannot drift between writer and reader.
        dest.writeInt(languageId);
    }

}
