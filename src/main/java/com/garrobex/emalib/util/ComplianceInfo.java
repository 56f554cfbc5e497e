/*
 * Base for parcelable compliance records, which carries a name. Subclasses write their own fields
 * after this name and read them back in the same order.
 */
package com.garrobex.emalib.util;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ComplianceInfo implements Parcelable {
    private final String name;

    public ComplianceInfo(String name) {
        this.name = name;
    }

    /**
     * Reads the name first, matching writeToParcel. Subclass parcel constructors call this before
     * reading their own fields.
     */
    protected ComplianceInfo(Parcel p) {
        this.name = p.readString();
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }
}
