/*
 * Carries a SCEP server URL and a challenge string between processes as a Parcelable. The sender
 * fills it through the setters and flattens it with writeToParcel. The receiver rebuilds it
 * through CREATOR, which calls the Parcel constructor, so both sides must handle the two strings
 * in the same order.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class ScepData implements Parcelable {
   private  String scepUrl;
    private String challenge;

    public ScepData() {
    }

    /**
     * Reads the URL first and the challenge second, matching writeToParcel; since both are
     * strings, swapping the order on one side would silently exchange the values.
     */
    protected ScepData(Parcel in) {
        scepUrl = in.readString();
        challenge = in.readString();
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setScepUrl(String scepUrl) {
        this.scepUrl = scepUrl;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getScepUrl() {
        return scepUrl;
    }

    public String getChallenge() {
        return challenge;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(scepUrl);
        dest.writeString(challenge);
    }

    public static final Creator<ScepData> CREATOR = new Creator<ScepData>() {
        /**
         *{@inheritDoc}
         */
        @Override
        public ScepData[] newArray(int size) {
            return new ScepData[size];
        }

        /**
         *{@inheritDoc}
         */
        @Override
        public ScepData createFromParcel(Parcel in) {
            return new ScepData(in);
        }
    };
}
