/*
 * Lets a client subscribe to selected EMA service events through a ResultReceiver. The subscriber
 * keeps the ordinals of its chosen EventType values, and dispatch forwards an event with send only
 * if its ordinal is among them. onReceiveResult turns the result code back into an EventType; for
 * a hosted app install, it calls onHostedAppInstalled with the package name taken from the bundle.
 * ObserverRegistry fans each event out to every registered subscriber.
 */
package com.garrobex.ema.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.Arrays;

import logging.ReportLogger;

public abstract class EMAServiceEventObserverReceiver extends ResultReceiver{


    public enum EventType {
        HOSTED_APP_INSTALL;

        /**
         * Scans values() linearly. An ordinal with no matching constant throws
         * IllegalArgumentException, which onReceiveResult catches and logs.
         */
        public static EventType valueOfOrdinal(final int ordinal) {
            for(EventType eventType : EventType.values()) {
                if(eventType.ordinal() == ordinal) {
                    return eventType;
                }
            }

            throw new IllegalArgumentException("No EventReceiverType enum value is defined for ordinal: " + ordinal);
        }
    }

    private final int[] ordinals;

    /**
     * Constructs a receiver for the given event types
     */
    public EMAServiceEventObserverReceiver(final Handler handler, final EventType[] eventTypes ) {
        super(handler);
        if (eventTypes != null && eventTypes.length > 0 ) {

            this.ordinals = new int[eventTypes.length];
            for(int i = 0; i < eventTypes.length; ++i) {
                this.ordinals[i] = eventTypes[i].ordinal();
            }
            // Sorted so that dispatch can use binarySearch. For example, [HOSTED_APP_INSTALL]
            // gives ordinals [0], so a dispatch of that type finds index 0 and sends result code
            // 0.
            Arrays.sort(this.ordinals);
        } else {
            // Null or empty input gives an empty array, so dispatch never sends anything.
            ordinals = new int[0];
        }

    }

    /**
     * Called when a hosted app has been installed.
     *
     * @param packageName the package name of the installed hosted app
     */
    protected abstract void onHostedAppInstalled( final String packageName );

    public void dispatch(final EventType eventType, final Bundle data) {
        if( Arrays.binarySearch(ordinals, eventType.ordinal()) >= 0) {
            send(eventType.ordinal(), data);
        }
    }

    /**
     * Handles the result sent for an event type
     *
     * @param resultCode the ordinal of the event type
     * @param bundle the event data
     */
    @Override
    final protected void onReceiveResult(int resultCode, Bundle bundle) {
        try {
            switch ( EMAServiceEventObserverReceiver.EventType.valueOfOrdinal(resultCode)) {
                case HOSTED_APP_INSTALL:
                    handleHostedAppInstall(bundle);
                    break;
                default:
                    break;
            }
        } catch (final IllegalArgumentException e) {
            ReportLogger.getInstance().log(ReportLogger.errorLevel, getClass(), e.getMessage());
        }

    }

    /**
     * A null bundle, or a missing or empty HostedAppPackageNameTag string, throws
     * IllegalArgumentException. onReceiveResult logs that at error level instead of calling the
     * hook.
     */
    private void handleHostedAppInstall(final Bundle bundle) {
        if(bundle == null) {
            throw new IllegalArgumentException("NULL bundle data for hosted application install event");
        }

        final String packageName = bundle.getString("HostedAppPackageNameTag");

        if(TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("No valid hosted app package id is present in bundle");
        }

        onHostedAppInstalled(packageName);
    }
}
