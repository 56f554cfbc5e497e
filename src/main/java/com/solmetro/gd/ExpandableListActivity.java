/*
 * Gives android.app.ExpandableListActivity the same lifecycle forwarding: a GDMonitorActivityImpl
 * built in onCreate receives every later callback through one shared field. The helper hears of
 * resume, destroy and user interaction before the framework does, and of start, pause and stop
 * after it.
 */
package com.solmetro.gd;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.solmetro.gd.ui_control.GDMonitorActivityImpl;

/**
 * Use this ExpandableListActivity subclass instead of adding GDMonitorActivityImpl every time in each Activity
 */
@SuppressLint("Registered")
public class ExpandableListActivity extends android.app.ExpandableListActivity {

    /**
     * Assigned once per instance in onCreate; the other overrides assume it is already non-null.
     */
    private GDMonitorActivityImpl mActivityImpl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Built only after super.onCreate has returned, so the list activity is already
        // initialised when the helper sees it.
        mActivityImpl = new GDMonitorActivityImpl(this);
        mActivityImpl.ActivityImpl_onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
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
        // The helper is told of the resume first, while onPause informs it only after super.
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
