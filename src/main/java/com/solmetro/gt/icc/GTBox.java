package com.solmetro.gt.icc;

/**
 * A holder for one value that a parser fills in, used as an out-parameter.
 */
public class GTBox<T> {
    private T mValue;

    public GTBox(T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
    }
}
