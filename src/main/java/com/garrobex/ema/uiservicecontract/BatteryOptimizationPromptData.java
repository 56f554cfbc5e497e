/*
 * Carries a single long timeout across a Parcel. The value given to the public constructor is
 * written with writeLong and read back unchanged by the Parcel constructor through CREATOR.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

public final class BatteryOptimizationPromptData implements Parcelable
{
    public static final Creator<BatteryOptimizationPromptData> CREATOR = new Creator<BatteryOptimizationPromptData>()
    {
        @Override
        public BatteryOptimizationPromptData createFromParcel(Parcel in)
        {
            return new BatteryOptimizationPromptData(in);
        }

        @Override
        public BatteryOptimizationPromptData[] newArray(int size)
        {
            return new BatteryOptimizationPromptData[size];
        }
    };

    /**
     * final, so it is set once by whichever constructor runs; this class attaches no unit or range
     * to it.
     */
    private final long timeout;

    public BatteryOptimizationPromptData(long timeout)
    {
        this.timeout = timeout;
    }

    private BatteryOptimizationPromptData(Parcel in)
    {
        timeout = in.readLong();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public long getTimeout()
    {
        return timeout;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(timeout);
    }

}
