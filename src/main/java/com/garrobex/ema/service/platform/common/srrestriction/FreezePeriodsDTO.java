/*
 * Carries one freeze period as four ints (start day and month, end day and month) and moves it
 * between Android components as a Parcelable: writeToParcel writes the four values, and CREATOR
 * rebuilds an object through the Parcel constructor, which reads them back in the same order.
 */
package com.garrobex.ema.service.platform.common.srrestriction;

import android.os.Parcel;
import android.os.Parcelable;

/**
  * Parcelable DTO holding a freeze period: its start and end day and month.
  */
public class FreezePeriodsDTO implements Parcelable {

    private int startDay;
    private int startMonth;
    private int endDay;
    private int endMonth;

    /**
     * Leaves all four fields at 0 until the setters run.
     */
    public FreezePeriodsDTO() {

    }

    /**
     * Reads in exactly the order writeToParcel writes (startDay, startMonth, endDay, endMonth);
     * changing only one of the two orders swaps fields when the object is rebuilt.
     */
    public FreezePeriodsDTO(final Parcel parcel){
        startDay = parcel.readInt();
        startMonth = parcel.readInt();

        endDay = parcel.readInt();
        endMonth = parcel.readInt();
    }

    public int getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(int startMonth) {
        this.startMonth = startMonth;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(int endMonth) {
        this.endMonth = endMonth;
    }

    public int getEndDay() {
        return endDay;
    }

    public void setEndDay(int endDay) {
        this.endDay = endDay;
    }

    @Override
    public String toString() {
        // Prints the month before the day, so start day 15 of month 3 and end day 20 of month 4
        // give "3/15-4/20".
        return startMonth + "/" + startDay + "-" + endMonth + "/" + endDay;
    }

    @Override
    public void writeToParcel(final Parcel parcel, int flags) {
        parcel.writeInt(startDay);
        parcel.writeInt(startMonth);
        parcel.writeInt(endDay);
        parcel.writeInt(endMonth);
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<FreezePeriodsDTO> CREATOR = new Creator<FreezePeriodsDTO>() {
        @Override
        public FreezePeriodsDTO createFromParcel(Parcel source) {
            return new FreezePeriodsDTO(source);
        }

        @Override
        public FreezePeriodsDTO[] newArray(int size) {
            return new FreezePeriodsDTO[size];
        }
    };
}
