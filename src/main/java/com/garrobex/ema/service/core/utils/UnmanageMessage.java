/*
 * Carries a title, a message and a details string as one Parcelable value, so all three can travel
 * through Android Bundles, Intents or Binder calls. writeToParcel writes the strings in the order
 * title, message, details, and the Parcel constructor reads them back in that same order. That
 * order is the whole wire format, so both methods must change together. CREATOR is the hook
 * Android uses to rebuild instances.
 */
package com.garrobex.ema.service.core.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class UnmanageMessage implements Parcelable {
    private final String title;
    private final String message;
    private final String details;

    /**
     * Reading in any other order than writeToParcel used would swap fields silently; a null string
     * written by writeString comes back as null.
     */
    protected UnmanageMessage(Parcel in) {
        title = in.readString();
        message = in.readString();
        details = in.readString();
    }

    public UnmanageMessage(String title, String message, String details) {
        this.title = title;
        this.message = message;
        this.details = details;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(details);
    }

    public static final Creator<UnmanageMessage> CREATOR = new Creator<UnmanageMessage>() {
        @Override
        public UnmanageMessage createFromParcel(Parcel in) {
            return new UnmanageMessage(in);
        }

        @Override
        public UnmanageMessage[] newArray(int size) {
            return new UnmanageMessage[size];
        }
    };
}
