package com.solmetro.gt.icc;

/**
 * The ICC manager's state as a number; 0 means idle (no connection in progress).
 */
public class IccManagerState {
    private int mState;

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    @Override
    public String toString() {
        return "IccManagerState(" + mState + ")";
    }
}
