/*
 * Waits for one broadcast whose action the filter lists, racing it against a delayed timeout on
 * the same handler; whichever reaches finish first unregisters the receiver and fires its
 * callback, and the later one is ignored. Nothing listens until start is called.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Waits for a broadcast matching the filter, or for a timeout, whichever comes first.
 */
abstract class BroadcastObserver {
  private final Context context;
  private final Handler handler;
  private final IntentFilter filter;
  private final long timeoutMillis;
  private BroadcastReceiver receiver;
  private boolean finished;

  BroadcastObserver(
      Context applicationContext, Handler handler, IntentFilter filter, long timeoutMillis) {
    context = applicationContext;
    this.handler = handler;
    this.filter = filter;
    this.timeoutMillis = timeoutMillis;
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        // Posting to the handler puts the broadcast path on the same thread as the timeout, so the
        // two race in one queue.
        if (filter.hasAction(intent.getAction())) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              finish(false, intent);
            }
          });
        }
      }
    };
    finished = false;
  }

  private void unregisterReceiver() {
    if (receiver != null) {
      context.unregisterReceiver(receiver);
      // Nulling the field stops a second unregister call.
      receiver = null;
    }
  }

  private synchronized void finish(boolean timeout, Intent intent) {
    // The flag makes finish run once, so only one of onTimeout and onIntentReceived is ever
    // called.
    if (!finished) {
      finished = true;
      unregisterReceiver();
      if (timeout) {
        onTimeout();
      } else {
        onIntentReceived(intent);
      }
    }
  }

  void start() {
    context.registerReceiver(receiver, filter);

    // This timeout is never cancelled; after a broadcast it still runs, but finish then does
    // nothing.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        finish(true, null);
      }
    }, timeoutMillis);
  }

  abstract void onTimeout();

  abstract void onIntentReceived(Intent intent);
}
