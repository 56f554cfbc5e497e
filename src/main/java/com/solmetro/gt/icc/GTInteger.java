package com.solmetro.gt.icc;

/**
 * An int that native code writes back into, used as an out-parameter.
 */
public class GTInteger {
    private int mValue;

    public GTInteger(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
