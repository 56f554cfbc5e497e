/*
 * Carries the settings of one APN entry between components as an Android Parcelable. The full
 * constructor fills every field except the sort order, and writeToParcel and the Parcel
 * constructor copy the fields one after another. All fields are final except sortOrder, which
 * setSortOrder can change after construction. Both parcel methods must handle the same fields in
 * the same order and with the same types, because a Parcel keeps no field names. CREATOR is the
 * entry point Android uses to rebuild instances and arrays.
 */
package com.garrobex.ema.service.platform.common.apn;

import android.os.Parcel;
import android.os.Parcelable;

public class ApnDTO implements Parcelable {

    public boolean isRoaming() {
        return roaming;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public boolean isMmsEnabled() {
        return mmsEnabled;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public boolean isCarrierOwned() {
        return carrierOwned;
    }

    public String getMmsc() {
        return mmsc;
    }

    public String getServer() {
        return server;
    }

    public String getMcc() {
        return mcc;
    }

    public boolean isRoamingAllowed() {
        return roamingAllowed;
    }

    public String getApnType() {
        return apnType;
    }

    public int getMmsPort() {
        return mmsPort;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    private final String name;
    private final String apn;
    private final boolean active;
    private final boolean mmsEnabled;
    private final boolean roaming;
    private final boolean editable;
    private final boolean carrierOwned;
    private final boolean hidden;
    private final boolean defaultApn;
    private final boolean preferred;
    private final boolean secure;

    private final String mmsProxy;
    private final int mmsPort;
    private final String proxyAddress;
    private final String mmsc;
    private final int proxyPort;
    private final String username;
    private final String password;
    private final String server;
    private final String mcc;
    private final String carrier;
    private final String authType;
    private final String apnType;

    private final boolean carrierEnabled;
    private final String protocol;
    private final boolean roamingAllowed;

    /**
     * Not final and not a constructor argument: an instance built with the full constructor starts
     * at 0 until setSortOrder is called, while a parceled copy carries whatever value was set
     * before writing.
     */
    private int sortOrder;

    private final boolean proxyEnabled;

    /**
     * Reads in exactly the order writeToParcel writes, which differs from the field declaration
     * order: roamingAllowed and proxyEnabled follow secure, and sortOrder comes last. Adding or
     * moving a field on only one side shifts every later read and yields wrong values.
     */
    protected ApnDTO(Parcel in) {
        name = in.readString();
        apn = in.readString();
        // Each boolean arrives as one byte, and any nonzero byte reads as true.
        active = in.readByte() != 0;
        mmsEnabled = in.readByte() != 0;
        roaming = in.readByte() != 0;
        editable = in.readByte() != 0;
        carrierOwned = in.readByte() != 0;
        hidden = in.readByte() != 0;
        defaultApn = in.readByte() != 0;
        preferred = in.readByte() != 0;
        secure = in.readByte() != 0;
        roamingAllowed = in.readByte() != 0;
        proxyEnabled = in.readByte() != 0;
        mmsProxy = in.readString();
        // Ports are read back as plain ints with no range check.
        mmsPort = in.readInt();
        proxyAddress = in.readString();
        mmsc = in.readString();
        proxyPort = in.readInt();
        username = in.readString();
        password = in.readString();
        server = in.readString();
        mcc = in.readString();
        carrier = in.readString();
        authType = in.readString();
        apnType = in.readString();
        carrierEnabled = in.readByte() != 0;
        protocol = in.readString();
        sortOrder = in.readInt();
    }

    /**
     * Android uses this to rebuild instances; newArray only allocates an array of the given size
     * with null slots.
     */
    public static final Creator<ApnDTO> CREATOR = new Creator<ApnDTO>() {
        @Override
        public ApnDTO[] newArray(int size) {
            return new ApnDTO[size];
        }

        @Override
        public ApnDTO createFromParcel(Parcel in) {
            return new ApnDTO(in);
        }
    };

    /**
     * After name and apn come eleven booleans in a row, and swapping two of them still compiles,
     * so callers must match positions with care. sortOrder is left at 0.
     */
    public ApnDTO(String name, String apn, boolean active, boolean mmsEnabled, boolean roaming,
                  boolean editable, boolean carrierOwned, boolean hidden, boolean defaultApn,
                  boolean preferred, boolean secure, boolean roamingAllowed, boolean proxyEnabled,
                  String mmsProxy, int mmsPort, String proxyAddress, String mmsc, int proxyPort,
                  String username, String password, String server, String mcc, String carrier,
                  String authType, String apnType, boolean carrierEnabled, String protocol) {
        this.name = name;
        this.apn = apn;
        this.active = active;
        this.mmsEnabled = mmsEnabled;
        this.roaming = roaming;
        this.editable = editable;
        this.carrierOwned = carrierOwned;
        this.hidden = hidden;
        this.defaultApn = defaultApn;
        this.preferred = preferred;
        this.secure = secure;
        this.roamingAllowed = roamingAllowed;
        this.proxyEnabled = proxyEnabled;
        this.mmsProxy = mmsProxy;
        this.mmsPort = mmsPort;
        this.proxyAddress = proxyAddress;
        this.mmsc = mmsc;
        this.proxyPort = proxyPort;
        this.username = username;
        this.password = password;
        this.server = server;
        this.mcc = mcc;
        this.carrier = carrier;
        this.authType = authType;
        this.apnType = apnType;
        this.carrierEnabled = carrierEnabled;
        this.protocol = protocol;

    }

    public boolean isDefault() {
        return defaultApn;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getApn() {
        return apn;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored password as given; writeToParcel copies it into the parcel as a plain
     * string like the other fields.
     */
    public String getPassword() {
        return password;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public String getUsername() {
        return username;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getAuthType() {
        return authType;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    /**
     * The only mutator. Its value passes through writeToParcel and the Parcel constructor, so a
     * copy sent across keeps the order set before sending.
     */
    public void setSortOrder (int aOrder) {
        sortOrder = aOrder;
    }

    public boolean isCarrierEnabled() {
        return carrierEnabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(apn);
        // Each boolean is written as 1 or 0 in a single byte, which the Parcel constructor turns
        // back into a boolean with != 0.
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (mmsEnabled ? 1 : 0));
        dest.writeByte((byte) (roaming ? 1 : 0));
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeByte((byte) (carrierOwned ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeByte((byte) (defaultApn ? 1 : 0));
        dest.writeByte((byte) (preferred ? 1 : 0));
        dest.writeByte((byte) (secure ? 1 : 0));
        // Written right after secure and ahead of the string fields, matching the read side.
        dest.writeByte((byte) (roamingAllowed ? 1 : 0));
        dest.writeByte((byte) (proxyEnabled ? 1 : 0));
        dest.writeString(mmsProxy);
        dest.writeInt(mmsPort);
        dest.writeString(proxyAddress);
        dest.writeString(mmsc);
        dest.writeInt(proxyPort);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(server);
        dest.writeString(mcc);
        dest.writeString(carrier);
        dest.writeString(authType);
        dest.writeString(apnType);
        // carrierEnabled is the last boolean and sits between apnType and protocol, as in the
        // reads.
        dest.writeByte((byte) (carrierEnabled ? 1 : 0));
        dest.writeString(protocol);
        // Written last, so a reader must consume every earlier field before reaching it.
        dest.writeInt(sortOrder);
    }
}
