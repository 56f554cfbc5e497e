/*
 * Holds the result of an asynchronous step and moves it across a Parcel: a progress state, an
 * optional extras bundle, an error code, a token, a list of option strings, a verified flag and an
 * expiry time. The no-argument constructor gives an in-progress result with no error, an empty
 * token and no options. Callers then fill it through setters. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.emalib.util.ErrorCode;

public class Bb2faResultData implements Parcelable
{
    public static final Creator<Bb2faResultData> CREATOR = new Creator<Bb2faResultData>()
    {
        @Override
        public Bb2faResultData createFromParcel(Parcel in)
        {
            return new Bb2faResultData(in);
        }

        @Override
        public Bb2faResultData[] newArray(int size)
        {
            return new Bb2faResultData[size];
        }
    };
    private AsyncResult.State state;
    private Bundle extras;
    private ErrorCode error;
    private String token;
    private String[] options;
    private boolean verified;
    private long expiresAt;

    public Bb2faResultData()
    {
        state = AsyncResult.State.IN_PROGRESS;
        extras = null;
        error = ErrorCode.NO_ERROR;
        token = "";
        options = new String[0];
        verified = false;
        expiresAt = 0;
    }

    protected Bb2faResultData(Parcel in)
    {
        // values() is indexed by ordinal, so reordering the State constants changes what an
        // existing parcel decodes to, and a number outside the array's range throws
        // ArrayIndexOutOfBoundsException.
        state = AsyncResult.State.values()[in.readInt()];
        extras = in.readBundle();
        // The int read here is the ordinal writeToParcel wrote, or -1 for a null error; what
        // valueOfInt returns for either is up to ErrorCode.
        error = ErrorCode.valueOfInt(in.readInt());
        token = in.readString();
        // createStringArray returns null when a null array was written, so options can come back
        // null even though the default constructor sets it to an empty array.
        options = in.createStringArray();
        verified = in.readByte() != 0;
        expiresAt = in.readLong();
    }

    public void setExtras(Bundle extras)
    {
        this.extras = extras;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setError(ErrorCode error)
    {
        this.error = error;
    }

    public AsyncResult.State getState()
    {
        return this.state;
    }

    public void setExpiresAt(long expiresAt)
    {
        this.expiresAt = expiresAt;
    }

    public Bundle getExtras()
    {
        return extras;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void setOptions(String[] options)
    {
        this.options = options;
    }

    public long getExpiresAt()
    {
        return expiresAt;
    }

    public void setVerified(boolean verified)
    {
        this.verified = verified;
    }

    public String getToken()
    {
        return token;
    }

    public boolean getVerified()
    {
        return verified;
    }

    public ErrorCode getError()
    {
        return error;
    }

    public void setState(AsyncResult.State state)
    {
        this.state = state;
    }

    public String[] getOptions()
    {
        return options;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A null state is written as 0, so it reads back as the first State constant rather than
        // as null.
        dest.writeInt(state == null ? 0 : state.ordinal());
        dest.writeBundle(extras);
        dest.writeInt(error == null ? -1 : error.ordinal());
        dest.writeString(token);
        dest.writeStringArray(options);
        // verified becomes one byte, 1 for true and 0 for false, matching the nonzero check in the
        // Parcel constructor.
        dest.writeByte((byte)(verified ? 1 : 0));
        dest.writeLong(expiresAt);
    }
}
