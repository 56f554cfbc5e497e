/*
 * Describes one application entry for a details screen: an icon, text fields, a set of boolean
 * flags and an install-state enum, all moved across process boundaries as an Android Parcelable.
 * writeToParcel flattens the fields in a fixed order, with booleans as single bytes and the enum
 * as its ordinal. The private Parcel constructor, reached through CREATOR, reads them back in the
 * same order. The icon is read with the class-typed platform call on newer releases and through
 * PlatformCompat on older ones.
 */
package com.garrobex.ema.uiservicecontract.appdetailspage;

import util.PlatformCompat;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class AppData implements Parcelable {

    public static final Creator<AppData> CREATOR = new Creator<AppData>() {
        @Override
        public AppData createFromParcel(Parcel source) {
            return new AppData(source);
        }

        @Override
        public AppData[] newArray(int size) {
            return new AppData[size];
        }
    };

    private boolean selected;
    /**
     * The icon is nested as its own Parcelable inside this parcel, so a large bitmap makes the
     * whole parcel large.
     */
    private Bitmap icon;
    private String title;
    /**
     * May be null; the parcel encodes that case as -1 instead of an ordinal.
     */
    private AppState state;
    private String version;
    private String developer;
    private boolean featured;
    private boolean updatable;
    private boolean enabled;
    private boolean free;
    private String downloadUrl;
    private String description;
    private String packageName;

    /**
     * Only a constant's ordinal crosses the parcel, so both sides must share this exact order.
     * Inserting or reordering constants changes which state a given number maps to.
     */
    public enum AppState {
        NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED_NOT_INSTALLED, INSTALLING, INSTALLED, HAS_UPDATE, DELETED, NOT_APPLICABLE
    }

    public AppData() {
    }

    private AppData(Parcel source) {
        title = source.readString();
        packageName = source.readString();
        // The class-typed readParcelable exists only from API 33 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            icon = source.readParcelable(Bitmap.class.getClassLoader(), Bitmap.class);
        } else {
            icon = (Bitmap) PlatformCompat.readParcelable(source, Bitmap.class.getClassLoader());
        }

        version = source.readString();
        description = source.readString();
        downloadUrl = source.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        free = source.readByte() != 0;
        developer = source.readString();
        featured = source.readByte() != 0;
        updatable = source.readByte() != 0;
        enabled = source.readByte() != 0;
        selected = source.readByte() != 0;
        // -1 stands for a null state
        int tmpState = source.readInt();
        // Example: INSTALLED has ordinal 4, so it is written as 4 and comes back as values()[4].
        // Any number other than -1 that falls outside 0..7 throws ArrayIndexOutOfBoundsException
        // here.
        state = tmpState == -1 ? null : AppState.values()[tmpState];
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFeatured() {
        return featured;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setState(AppState state) {
        this.state = state;
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    public String getVersion() {
        return version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isFree() {
        return free;
    }

    public AppState getState() {
        return state;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order defines the wire layout and must stay identical to the constructor: title,
     * packageName, icon, version, description, downloadUrl, free, developer, the four remaining
     * flags, then state.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(packageName);
        // writeParcelable records the bitmap's class name before its data, which is why the reader
        // passes a class loader. A null icon is written as a null marker and reads back as null.
        dest.writeParcelable(icon, flags);
        dest.writeString(version);
        dest.writeString(description);
        dest.writeString(downloadUrl);
        dest.writeByte(free ? (byte) 1 : (byte) 0);
        dest.writeString(developer);
        dest.writeByte(featured ? (byte) 1 : (byte) 0);
        dest.writeByte(updatable ? (byte) 1 : (byte) 0);
        dest.writeByte(enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
        dest.writeInt(state == null ? -1 : state.ordinal());
    }
}
