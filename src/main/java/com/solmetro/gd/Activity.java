/*
 * Forwards each lifecycle callback and user interaction of a plain Android Activity to a
 * GDMonitorActivityImpl, which onCreate builds and stores in one field. The helper is called
 * before super in onResume, onDestroy and onUserInteraction, and after super in onCreate, onStart,
 * onPause and onStop.
 */
package com.solmetro.gd;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.solmetro.gd.ui_control.GDMonitorActivityImpl;

/**
 * Use this Activity subclass instead of adding GDMonitorActivityImpl every time in each Activity
 */
@SuppressLint("Registered")
public class Activity extends android.app.Activity {

    /**
     * Null until onCreate runs; any callback reaching it earlier would throw NullPointerException.
     */
    private GDMonitorActivityImpl mActivityImpl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mActivityImpl = new GDMonitorActivityImpl(this);
        mActivityImpl.ActivityImpl_onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Helper teardown runs before super.onDestroy, the reverse of the order used in onCreate.
        mActivityImpl.ActivityImpl_onDestroy();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityImpl.ActivityImpl_onPause();
    }

    @Override
    protected void onResume() {
        mActivityImpl.ActivityImpl_onResume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mActivityImpl.ActivityImpl_onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mActivityImpl.ActivityImpl_onStop();
    }

    @Override
    public void onUserInteraction() {
        mActivityImpl.ActivityImpl_onUserInteraction();
        super.onUserInteraction();
    }

}
