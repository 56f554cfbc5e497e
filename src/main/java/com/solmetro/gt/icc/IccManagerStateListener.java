package com.solmetro.gt.icc;

public interface IccManagerStateListener {
    void onStateUpdate(IccManagerState state);
}
