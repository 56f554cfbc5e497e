/*
 * Describes one input of a diagnostic method: the name shown as the field's hint and whether the
 * field takes numeric input. It is parceled inside MethodDescription by writing the name and then
 * a 0 or 1 byte. The private Parcel constructor reads them back in that same order.
 */
package com.garrobex.ema.diagnostic;

import android.os.Parcel;
import android.os.Parcelable;

public class Parameter implements Parcelable {
    private final String name;

    private final boolean numeric;

    /**
     * The constructor is package-private, so parameters are built only within this package.
     */
    Parameter(final String name, final boolean numeric) {
        this.name = name;
        this.numeric = numeric;
    }
    private Parameter(Parcel in) {
        name = in.readString();
        numeric = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isNumeric() {
        return numeric;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (numeric ? 1 : 0));
    }
    public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel in) {
            return new Parameter(in);
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };
}
