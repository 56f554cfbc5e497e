/*
 * Immutable set of sixteen values, fourteen flags and two optional texts, that crosses process
 * boundaries as a Parcel. The public constructor fixes every field. writeToParcel emits the fields
 * in declaration order, one byte per boolean and one string per text. CREATOR rebuilds the object
 * through the private Parcel constructor, which reads the identical sequence. The fields carry no
 * tags in the parcel, so position alone decides which value lands in which field.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

@SuppressWarnings("unused")
public final class HomeStateData implements Parcelable {
    /**
     * The framework finds this field by name when unparcelling and routes each read through the
     * private Parcel constructor.
     */
    public static final Creator<HomeStateData> CREATOR = new Creator<HomeStateData>() {
        @Override
        public HomeStateData createFromParcel(Parcel in) {
            return new HomeStateData(in);
        }

        @Override
        public HomeStateData[] newArray(int size) {
            return new HomeStateData[size];
        }
    };
    private final boolean enabled;
    private final String message;
    private final boolean pinned;
    private final boolean registered;
    private final boolean locked;
    private final boolean pending;
    private final boolean verified;
    private final boolean expired;
    private final boolean active;
    private final boolean dismissible;
    private final String footer;
    private final boolean visible;
    private final boolean highlighted;
    private final boolean sticky;
    private final boolean bannerShown;
    private final boolean urgent;

    /**
     * Reads boolean, string, eight booleans, string, five booleans. Moving or dropping any one
     * read would misalign every value after it, so this must change together with writeToParcel.
     */
    private HomeStateData(final Parcel in) {
        enabled = in.readByte() != 0;
        message = in.readString();
        pinned = in.readByte() != 0;
        registered = in.readByte() != 0;
        locked = in.readByte() != 0;
        pending = in.readByte() != 0;
        verified = in.readByte() != 0;
        expired = in.readByte() != 0;
        active = in.readByte() != 0;
        dismissible = in.readByte() != 0;
        footer = in.readString();
        visible = in.readByte() != 0;
        highlighted = in.readByte() != 0;
        sticky = in.readByte() != 0;
        bannerShown = in.readByte() != 0;
        urgent = in.readByte() != 0;
    }

    /**
     * Both nullable texts are stored as given. Null passes through the parcel and comes back null
     * rather than empty.
     */
    public HomeStateData(final boolean enabled,
                         final @Nullable String message,
                         final boolean pinned,
                         final boolean registered,
                         final boolean locked,
                         final boolean pending,
                         final boolean verified,
                         final boolean expired,
                         final boolean active,
                         final boolean dismissible,
                         final @Nullable String footer,
                         final boolean visible,
                         final boolean highlighted,
                         final boolean sticky,
                         final boolean bannerShown,
                         final boolean urgent) {
        this.enabled = enabled;
        this.message = message;
        this.pinned = pinned;
        this.registered = registered;
        this.locked = locked;
        this.pending = pending;
        this.verified = verified;
        this.expired = expired;
        this.active = active;
        this.dismissible = dismissible;
        this.footer = footer;
        this.visible = visible;
        this.highlighted = highlighted;
        this.sticky = sticky;
        this.bannerShown = bannerShown;
        this.urgent = urgent;
    }
    public boolean isUrgent() {
        return urgent;
    }
    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isBannerShown() {
        return bannerShown;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isExpired() {
        return expired;
    }

    @Override
    public int describeContents() {
        // Returns zero because no field holds a file descriptor.
        return 0;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVerified() {
        return verified;
    }

    public @Nullable
    String getFooter() {
        return footer;
    }

    public boolean isSticky() {
        return sticky;
    }

    public @Nullable
    String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors the Parcel constructor. For example, an object with enabled true, message "Hi"
        // and everything else false or null writes 1, "Hi", eight zeros, a null string marker,
        // then five zeros.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(message);
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeByte((byte) (registered ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeByte((byte) (pending ? 1 : 0));
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeByte((byte) (expired ? 1 : 0));
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (dismissible ? 1 : 0));
        dest.writeString(footer);
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (highlighted ? 1 : 0));
        dest.writeByte((byte) (sticky ? 1 : 0));
        dest.writeByte((byte) (bannerShown ? 1 : 0));
        dest.writeByte((byte) (urgent ? 1 : 0));
    }
}
