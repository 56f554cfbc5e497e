/*
 * Mutable snapshot of enrollment progress: the current step, two texts, a progress number, three
 * status flags and an extras Bundle, sent between processes as a Parcel. Objects start empty from
 * the no-arg constructor and are filled through setters. writeToParcel and the Parcel constructor
 * then move every field across in one fixed order.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class EnrollmentPendingStateData implements Parcelable {
    public static final Creator<EnrollmentPendingStateData> CREATOR = new Creator<EnrollmentPendingStateData>() {
        @Override
        public EnrollmentPendingStateData createFromParcel(Parcel in) {
            return new EnrollmentPendingStateData(in);
        }

        @Override
        public EnrollmentPendingStateData[] newArray(int size) {
            return new EnrollmentPendingStateData[size];
        }
    };
    /**
     * A default object has a null step, texts and extras, progress 0 and all flags false.
     */
    private EnrollmentStep step;
    private String title;
    private String message;
    /**
     * No range is enforced here, and any int set through setProgress is parcelled unchanged.
     */
    private int progress;
    private boolean lockTaskActive;
    private boolean kioskActive;
    private boolean complete;
    private Bundle extras;

    public EnrollmentPendingStateData() {
    }

    /**
     * Must match writeToParcel: step ordinal (-1 for null), title, message, progress,
     * lockTaskActive, kioskActive, complete, then extras. The bundle is read with this class's
     * loader so that Parcelable values inside it can be resolved.
     */
    protected EnrollmentPendingStateData(Parcel in) {
        final int tmpStep = in.readInt();
        // For example, CSR_GENERATED travels as 3 and reads back as values()[3]. An int of 5 or
        // more, or below -1, throws.
        this.step = tmpStep == -1 ? null : EnrollmentStep.values()[tmpStep];
        this.title = in.readString();
        this.message = in.readString();
        this.progress = in.readInt();
        this.lockTaskActive = in.readByte() != 0;
        this.kioskActive = in.readByte() != 0;
        this.complete = in.readByte() != 0;
        this.extras = in.readBundle(getClass().getClassLoader());
    }

    public void setLockTaskActive(boolean lockTaskActive) {
        this.lockTaskActive = lockTaskActive;
    }

    public void setKioskActive(boolean kioskActive) {
        this.kioskActive = kioskActive;
    }

    /**
     * Accepts any int, negative or above 100 included.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setStep(EnrollmentStep step) {
        this.step = step;
    }

    public boolean isComplete() {
        return complete;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public boolean isLockTaskActive() {
        return lockTaskActive;
    }

    public boolean isKioskActive() {
        return kioskActive;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getProgress() {
        return progress;
    }

    public EnrollmentStep getStep() {
        return step;
    }

    public String getTitle() {
        return title;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public Bundle getExtras() {
        return extras;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes null as -1 so the reader can tell it apart from REPORT_PROGRESS, which is ordinal
        // 0.
        dest.writeInt(this.step == null ? -1 : this.step.ordinal());
        dest.writeString(this.title);
        dest.writeString(this.message);
        dest.writeInt(this.progress);
        dest.writeByte((byte) (this.lockTaskActive ? 1 : 0));
        dest.writeByte((byte) (this.kioskActive ? 1 : 0));
        dest.writeByte((byte) (this.complete ? 1 : 0));
        // A null extras Bundle is written as a null marker, and readBundle returns null for it.
        dest.writeBundle(this.extras);
    }

    /**
     * Constants are sent by ordinal, so their order must match on both ends of the parcel.
     */
    public enum EnrollmentStep {
        REPORT_PROGRESS, TURN_ON_LOCK_TASK, TURN_OFF_LOCK_TASK, CSR_GENERATED, ENROLLMENT_COMPLETE
    }
}
