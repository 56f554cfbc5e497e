/*
 * Wraps the androidx FragmentActivity so that its lifecycle callbacks and user interactions also
 * reach a GDMonitorActivityImpl. The helper lives in a single field set in onCreate. Calls to it
 * come before super in resume, destroy and user interaction, and after super in the remaining
 * callbacks.
 */
package com.solmetro.gd;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.solmetro.gd.ui_control.GDMonitorActivityImpl;

/**
 * Use this Fragment Activity subclass instead of adding GDMonitorActivityImpl every time in each Activity
 */
@SuppressLint("Registered")
public class FragmentActivity extends androidx.fragment.app.FragmentActivity
{

    /**
     * Every override except onCreate dereferences this field, so onCreate has to run before any of
     * them.
     */
    private GDMonitorActivityImpl mActivityImpl;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        mActivityImpl = new GDMonitorActivityImpl(this);
        mActivityImpl.ActivityImpl_onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // Releasing the helper first lets it act while the fragment host is still alive.
        mActivityImpl.ActivityImpl_onDestroy();

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mActivityImpl.ActivityImpl_onPause();
    }

    @Override
    protected void onResume()
    {
        // The helper precedes super here, the opposite of the order in onPause.
        mActivityImpl.ActivityImpl_onResume();
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mActivityImpl.ActivityImpl_onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mActivityImpl.ActivityImpl_onStop();
    }

    @Override
    public void onUserInteraction()
    {
        mActivityImpl.ActivityImpl_onUserInteraction();
        super.onUserInteraction();
    }
}
