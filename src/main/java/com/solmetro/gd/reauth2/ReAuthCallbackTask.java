/*
 * Delivers a re-authentication result to the manager's pending callbacks and clears the pending
 * request once none remain. In broadcast mode it notifies and removes every broadcast-target
 * callback. Otherwise it acts only on callbacks whose request id equals the target key. After the
 * list drains, a queued request flagged on the manager is started.
 */
package com.solmetro.gd.reauth2;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.authentication.ReAuthResult;

import java.util.Iterator;

final class ReAuthCallbackTask implements Runnable {
    final boolean                                           matchAll;
    final String                                            result;
    final String                                            errorInfo;
    final String                                            targetKey;
    final ReAuthManager                                     manager;

    ReAuthCallbackTask(ReAuthManager manager, String result , String key, String errInfo, boolean matchAll) {
        this.manager = manager;
        this.result = result;
        this.matchAll = matchAll;
        this.targetKey = key;
        this.errorInfo = errInfo;
    }

    @Override
    public final void run() {
        synchronized (this) {
            // With no callback list there is nobody to notify, so the pending request is cleared
            // and the run ends.
            if (manager.pendingCallbacks == null) {
                ReAuthManager.clearPendingRequest(manager);
                return;
            }

            Iterator<ReAuthManager.PendingCallback> iterator = manager.pendingCallbacks.iterator();
            // Calling equals on the Success string means a null result is logged as a failure
            // instead of throwing.
            if (ReAuthResult.Success.toString().equals(result)) {
                AnalyticsLogger.logDetail(manager.logClass, "[REACH] Re-authentication successful.");
            } else {
                AnalyticsLogger.logDetail(manager.logClass, "[REACH] Re-authentication failed/rejected.");
            }
            while (iterator.hasNext()) {
                ReAuthManager.PendingCallback callback = iterator.next();
                if (true == matchAll) {
                    // Notify every callback that takes part in a broadcast result
                    if (callback.isBroadcastTarget()) {
                        ReAuthListener listener = callback.getListener();
                        if (listener != null) {
                            listener.onReAuthResult(callback.getRequestId(), result, errorInfo, false);
                        }
                        // Removal goes through the iterator so the list can shrink while being
                        // walked; non-broadcast entries stay for a later targeted result.
                        iterator.remove();
                    }
                } else {
                    // Notify only the callback registered under the target key
                    if (targetKey != null) {
                        // The loop continues after a match, so every entry sharing this id is
                        // notified and removed.
                        if (callback.getRequestId().equals(targetKey)) {
                            ReAuthListener listener = callback.getListener();
                            if (listener != null) {
                                boolean isSuccess = false;
                                if (result != null) {
                                    // Only an exact match with the Success string makes the last
                                    // argument true; a null result gives false.
                                    isSuccess = result.equals(ReAuthResult.Success.toString());
                                }
                                listener.onReAuthResult(targetKey, result, errorInfo, isSuccess);
                            }
                            iterator.remove();
                        }
                    }
                }
            }

            // Entries left behind keep the current request open and block the queued one.
            if (manager.pendingCallbacks.isEmpty()) {
                ReAuthManager.clearPendingRequest(manager);
                if (manager.hasQueuedRequest) {
                    ReAuthManager.startQueuedRequest(manager);
                }
            }
        }
    }
}
