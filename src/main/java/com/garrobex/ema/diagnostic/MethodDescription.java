/*
 * Holds one diagnostic call: its name, its parameter descriptors, a parallel array of user-entered
 * values and a selected flag. The list adapter writes values and selection into it, and the
 * activity reads them to build the call Bundle. Parcelable support lets the whole list survive
 * instance-state saving.
 */
package com.garrobex.ema.diagnostic;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class MethodDescription implements Comparable<MethodDescription>, Parcelable {
    private final String name;
    private final Parameter[] parameters;
    /**
     * There is one slot per parameter, each starting as null; getValues returns this same array,
     * so setValue changes are visible through it.
     */
    private final String[] values;
    private boolean selected;

    public MethodDescription(final String name) {
        this.name = name;
        this.parameters = new Parameter[0];
        this.values = new String[0];
    }

    public MethodDescription(final String name, final Parameter... parameters) {
        this.name = name;
        this.parameters = parameters;
        this.values = new String[parameters.length];
    }
    /**
     * Fields must be read in exactly the order writeToParcel writes them: name, parameters,
     * values, then the selected byte.
     */
    private MethodDescription(Parcel in) {
        name = in.readString();
        parameters = in.createTypedArray(Parameter.CREATOR);
        values = in.createStringArray();
        selected = in.readByte() != 0;
    }

    public Parameter[] getParameters() {
        return parameters;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(@NonNull MethodDescription o) {
        // Orders descriptions by name alone, case-sensitively.
        return name.compareTo(o.name);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * index must be below the parameter count, or the array write throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setValue(final int index, final String value) {
        values[index] = value;
    }

    public String[] getValues() {
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedArray(parameters, 0);
        dest.writeStringArray(values);
        dest.writeByte((byte) (selected ? 1 : 0));
    }


    public static final Creator<MethodDescription> CREATOR = new Creator<MethodDescription>() {
        @Override
        public MethodDescription createFromParcel(Parcel in) {
            return new MethodDescription(in);
        }

        @Override
        public MethodDescription[] newArray(int size) {
            return new MethodDescription[size];
        }
    };
}
