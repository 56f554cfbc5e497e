/*
 * Wraps one ActivationState so it can cross a Parcel. writeToParcel stores the state's getValue()
 * integer, and the Parcel constructor maps that integer back through ActivationState.valueOf.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

import state.ActivationState;

public final class ActivationStateData implements Parcelable
{
    public static final Creator<ActivationStateData> CREATOR = new Creator<ActivationStateData>()
    {
        @Override
        public ActivationStateData createFromParcel(Parcel in)
        {
            return new ActivationStateData(in);
        }

        @Override
        public ActivationStateData[] newArray(int size)
        {
            return new ActivationStateData[size];
        }
    };
    private ActivationState state;

    private ActivationStateData(Parcel in)
    {
        // The int read here is whatever getValue produced on the writing side; how an unknown
        // number is handled is up to ActivationState.valueOf.
        state = ActivationState.valueOf(in.readInt());
    }

    public ActivationStateData(ActivationState state)
    {
        this.state = state;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public ActivationState getState()
    {
        return state;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // state must be non-null here, because getValue is called on it.
        dest.writeInt(state.getValue());
    }
}
