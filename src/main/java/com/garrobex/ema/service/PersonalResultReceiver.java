/*
 * Lets a caller block until a personal-space component replies. onReceiveResult stores the bundle
 * with the result code under PersonalResultCode and opens the ConditionVariable that awaitResult
 * waits on.
 */
package com.garrobex.ema.service;

import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Handles result callbacks that come as bundles from the personal space components.
 */
public final class PersonalResultReceiver extends ResultReceiver {

    private final ConditionVariable ready = new ConditionVariable();
    private final long timeoutMillis;
    private Bundle result;

    public PersonalResultReceiver( final long timeoutMillis ) {
        super( new Handler( Looper.getMainLooper() ) );
        this.timeoutMillis = timeoutMillis;
    }

    public Bundle awaitResult() {
        // On timeout, a new bundle with PersonalResultCode set to -1 is returned. Results are
        // posted to the main looper, so waiting on the main thread lets no result arrive in time.
        if( !ready.block( this.timeoutMillis ) ) {
            result = new Bundle();
            result.putInt( "PersonalResultCode", -1 );
        }

        return result;
    }

    @Override
    protected void onReceiveResult( int resultCode, Bundle bundle ) {
        this.result = bundle;
        this.result.putInt( "PersonalResultCode", resultCode );
        ready.open();
    }
}
