/*
 * Holds the registered EMAServiceEventObserverReceiver subscribers under one lock and passes each
 * dispatched event to all of them. Each subscriber then filters the event by its own event types.
 */
package com.garrobex.ema.service;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ObserverRegistry {

    private final List<EMAServiceEventObserverReceiver> receivers = new ArrayList<>(0);


    public void register(final EMAServiceEventObserverReceiver observer) {

        if (observer != null) {
            synchronized(receivers) {
                // Null observers are ignored, and an observer already in the list (as judged by
                // contains) is not added again.
                if(!receivers.isEmpty() && receivers.contains(observer))
                    return;

                receivers.add(observer);
            }
        }
    }

    public void unregister(EMAServiceEventObserverReceiver observer){
            if(observer != null) {
                synchronized(receivers) {
                    if(!receivers.isEmpty())
                        receivers.remove(observer);
                }
            }
    }

    public void dispatch(final EMAServiceEventObserverReceiver.EventType eventType, final Bundle data) {
        // The lock is held while every observer dispatches, so register and unregister wait until
        // the loop ends.
        synchronized(receivers) {
            if(!receivers.isEmpty()) {
                for(EMAServiceEventObserverReceiver observer : receivers) {
                    observer.dispatch(eventType, data);
                }
            }
        }
    }
}
