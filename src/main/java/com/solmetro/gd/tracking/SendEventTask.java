/*
 * A Runnable that, when an executor runs it, passes its stored event name to the analytics common
 * singleton's recordEvent.
 */
package com.solmetro.gd.tracking;

import com.garrobex.bis.core.BlackberryAnalyticsCommon;

final class SendEventTask implements Runnable {
    final String eventName;

    SendEventTask(final String eventName) {
        this.eventName = eventName;
    }

    @Override
    public final void run() {
        BlackberryAnalyticsCommon.getInstance().recordEvent(eventName);
    }
}
