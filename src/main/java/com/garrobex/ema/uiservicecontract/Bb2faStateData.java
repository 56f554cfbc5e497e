/*
 * Carries a fixed set of flags and optional texts as an immutable value that can cross process
 * boundaries as an Android Parcel. The public constructor sets every field once. writeToParcel
 * flattens the fields into one byte per boolean and one string per text. CREATOR rebuilds an equal
 * object through the private Parcel constructor, which reads back the same sequence. The parcel
 * carries no field tags, so the write order and the read order are the only contract between the
 * two sides, and a new field has to be added at the same position in both.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

@SuppressWarnings("unused")
public final class Bb2faStateData implements Parcelable {
    /**
     * The framework looks up this static field by name when unparcelling. Each createFromParcel
     * call consumes the values that one writeToParcel call produced.
     */
    public static final Creator<Bb2faStateData> CREATOR = new Creator<Bb2faStateData>() {
        @Override
        public Bb2faStateData createFromParcel(Parcel in) {
            return new Bb2faStateData(in);
        }

        @Override
        public Bb2faStateData[] newArray(int size) {
            // Only allocates the array; every slot stays null until the caller fills it.
            return new Bb2faStateData[size];
        }
    };
    private final boolean enabled;
    private final String message;
    private final boolean required;
    private final boolean registered;
    private final boolean locked;
    private final String title;
    private final boolean verified;
    private final boolean expired;
    private final String hint;
    private final String detail;
    private final String subtitle;
    private final boolean remembered;
    private final boolean skippable;
    private final boolean optional;

    /**
     * Reads in the order writeToParcel writes: boolean, string, three booleans, string, two
     * booleans, three strings, three booleans. Any non-zero byte counts as true, so a 1 written
     * for true reads back true. A string written as null comes back null.
     */
    private Bb2faStateData(final Parcel in) {
        enabled = in.readByte() != 0;
        message = in.readString();
        required = in.readByte() != 0;
        registered = in.readByte() != 0;
        locked = in.readByte() != 0;
        title = in.readString();
        verified = in.readByte() != 0;
        expired = in.readByte() != 0;
        hint = in.readString();
        detail = in.readString();
        subtitle = in.readString();
        remembered = in.readByte() != 0;
        skippable = in.readByte() != 0;
        optional = in.readByte() != 0;
    }

    /**
     * Nullable texts are stored as given. Null survives the parcel round trip because writeString
     * encodes it separately from an empty string.
     */
    public Bb2faStateData(final boolean enabled,
                          final @Nullable String message,
                          final boolean required,
                          final boolean registered,
                          final boolean locked,
                          final @Nullable String title,
                          final boolean verified,
                          final boolean expired,
                          final @Nullable String hint,
                          final @Nullable String detail,
                          final @Nullable String subtitle,
                          final boolean remembered,
                          final boolean skippable,
                          final boolean optional) {
        this.enabled = enabled;
        this.message = message;
        this.required = required;
        this.registered = registered;
        this.locked = locked;
        this.title = title;
        this.verified = verified;
        this.expired = expired;
        this.hint = hint;
        this.detail = detail;
        this.subtitle = subtitle;
        this.remembered = remembered;
        this.skippable = skippable;
        this.optional = optional;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRemembered() {
        return remembered;
    }

    public @Nullable
    String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        // Returns zero because no field holds a file descriptor.
        return 0;
    }

    public boolean isRequired() {
        return required;
    }

    @Nullable
    public String getDetail() {
        return detail;
    }

    public boolean isOptional() {
        return optional;
    }

    public @Nullable
    String getHint() {
        return hint;
    }

    public boolean isRegistered() {
        return registered;
    }

    public @Nullable
    String getSubtitle() {
        return subtitle;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public @Nullable
    String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes 1 or 0. For example, enabled=true with message=null writes the
        // value 1 and then a null string marker before the next flag.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(message);
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeByte((byte) (registered ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeString(title);
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeByte((byte) (expired ? 1 : 0));
        dest.writeString(hint);
        dest.writeString(detail);
        dest.writeString(subtitle);
        dest.writeByte((byte) (remembered ? 1 : 0));
        dest.writeByte((byte) (skippable ? 1 : 0));
        dest.writeByte((byte) (optional ? 1 : 0));
    }
}
