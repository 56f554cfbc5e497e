/*
 * Holds a splash screen's activation status, texts and display flags, and flattens them into a
 * Parcel field by field. The public constructor takes every value at once; afterwards only status
 * (through setStatus) and visible (through makeVisible) can change, and the rest are final.
 * writeToParcel and the private Parcel constructor must list all twenty-one values in the same
 * order and with the same types. A Parcel holds no field names, so one mismatch shifts every later
 * read.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

import state.ActivationState;

public final class SplashScreenStateData implements Parcelable {

    /**
     * Non-final so setStatus can replace it. It is parcelled as the int from
     * ActivationState.getValue and restored with ActivationState.valueOf, so those two must map
     * each state to and from the same int.
     */
    private ActivationState status;
    private final String message;
    /**
     * Non-final only so makeVisible can set it to true; nothing in this class sets it back to
     * false.
     */
    private boolean visible;
    private final int timeout;
    private final boolean fadeIn;
    private final boolean skippable;
    private final boolean cancelable;
    private final boolean locked;
    private final boolean offline;
    private final boolean showLogo;
    private final boolean animated;
    private final boolean dismissible;
    private final boolean interactive;
    private final String footer;
    private final String title;
    private final boolean touchable;
    private final boolean hidden;
    private final String copyright;
    private final String vendor;
    private final String logo;
    private final String theme;

    private SplashScreenStateData(Parcel in) {
        this.status = ActivationState.valueOf(in.readInt());
        this.message = in.readString();
        this.visible = in.readByte() != 0;
        this.timeout = in.readInt();
        this.fadeIn = in.readByte() != 0;
        this.skippable = in.readByte() != 0;
        this.cancelable = in.readByte() != 0;
        this.locked = in.readByte() != 0;
        this.offline = in.readByte() != 0;
        this.showLogo = in.readByte() != 0;
        this.animated = in.readByte() != 0;
        this.dismissible = in.readByte() != 0;
        this.interactive = in.readByte() != 0;
        // In the parcel, footer and title sit between interactive and touchable, both here and in
        // writeToParcel, independent of the constructor's argument order.
        this.footer = in.readString();
        this.title = in.readString();
        this.touchable = in.readByte() != 0;
        this.hidden = in.readByte() != 0;
        this.copyright = in.readString();
        this.vendor = in.readString();
        this.logo = in.readString();
        this.theme = in.readString();
    }


    /**
     * Arguments are positional and many share a type, so swapping two booleans or two strings
     * compiles but silently changes the screen. Note that touchable comes before footer and title
     * in this list.
     */
    public SplashScreenStateData(ActivationState status, String message, boolean visible, int timeout,
                                 boolean fadeIn, boolean skippable, boolean cancelable, boolean locked, boolean offline, boolean
                                         showLogo, boolean animated, boolean dismissible, boolean interactive, boolean touchable, String footer, String
                                         title, boolean hidden, String copyright, String vendor, String logo, String theme) {
        this.status = status;
        this.message = message;
        this.visible = visible;
        this.timeout = timeout;
        this.fadeIn = fadeIn;
        this.skippable = skippable;
        this.cancelable = cancelable;
        this.locked = locked;
        this.offline = offline;
        this.showLogo = showLogo;
        this.animated = animated;
        this.dismissible = dismissible;
        this.interactive = interactive;
        this.touchable = touchable;
        this.footer = footer;
        this.title = title;
        this.hidden = hidden;
        this.copyright = copyright;
        this.vendor = vendor;
        this.logo = logo;
        this.theme = theme;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    /**
     * True only for ActivationState.ACTIVATED; every other status, including a null one, gives
     * false.
     */
    public boolean isActivated() {
        return status == ActivationState.ACTIVATED;
    }

    public String getTitle() {
        return title;
    }

    public String getTheme() {
        return theme;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * One-way: visible becomes true and stays so for this instance, and any parcel written
     * afterwards carries the new value.
     */
    public void makeVisible() {
        this.visible = true;
    }

    public String getLogo() {
        return logo;
    }

    public String getFooter() {
        return footer;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Changes only this object; a copy already written to a parcel keeps the status it had at that
     * time.
     */
    public void setStatus(ActivationState status) {
        this.status = status;
    }

    public boolean isFadeIn() {
        return fadeIn;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public String getMessage() {
        return message;
    }

    public String getVendor() {
        return vendor;
    }

    public ActivationState getStatus() {
        return status;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isTouchable() {
        return touchable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // status must be non-null here because getValue is called on it; a null status throws
        // NullPointerException before anything is written.
        parcel.writeInt(status.getValue());
        parcel.writeString(message);
        // Each boolean takes one byte, 1 or 0, and the Parcel constructor reads it back with != 0.
        parcel.writeByte((byte) (visible ? 1 : 0));
        parcel.writeInt(timeout);
        parcel.writeByte((byte) (fadeIn ? 1 : 0));
        parcel.writeByte((byte) (skippable ? 1 : 0));
        parcel.writeByte((byte) (cancelable ? 1 : 0));
        parcel.writeByte((byte) (locked ? 1 : 0));
        parcel.writeByte((byte) (offline ? 1 : 0));
        parcel.writeByte((byte) (showLogo ? 1 : 0));
        parcel.writeByte((byte) (animated ? 1 : 0));
        parcel.writeByte((byte) (dismissible ? 1 : 0));
        parcel.writeByte((byte) (interactive ? 1 : 0));
        parcel.writeString(footer);
        parcel.writeString(title);
        parcel.writeByte((byte) (touchable ? 1 : 0));
        parcel.writeByte((byte) (hidden ? 1 : 0));
        parcel.writeString(copyright);
        parcel.writeString(vendor);
        parcel.writeString(logo);
        parcel.writeString(theme);
    }

    public static final Creator<SplashScreenStateData> CREATOR = new Creator<SplashScreenStateData>() {
        @Override
        public SplashScreenStateData createFromParcel(Parcel in) {
            return new SplashScreenStateData(in);
        }

        @Override
        public SplashScreenStateData[] newArray(int size) {
            return new SplashScreenStateData[size];
        }
    };
}
