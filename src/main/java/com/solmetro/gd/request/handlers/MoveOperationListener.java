/*
 * Reacts to event-store move callbacks by setting and clearing the owner's moveInProgress flag
 * under the MoveState lock. When a move ends, it flushes through the owner and then resumes the
 * owner's requests.
 */
package com.solmetro.gd.request.handlers;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.analytics.TraceLog;
import com.solmetro.gd.storage.EventStore;
import java.util.Locale;

final class MoveOperationListener implements EventStore.MoveListener {
    final RequestManager owner;

    MoveOperationListener(RequestManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onMoveStarted(String description) {
        AnalyticsLogger.logVerbose(this.owner.logClass, "Move operation started.");
        TraceLog.write("Move operation : " + description, this.owner.logClass);
        MoveState state = this.owner.moveState;
        // The flag is written while holding the MoveState monitor, the same object locked when the
        // flag is cleared below.
        synchronized (state) {
            state.moveInProgress = true;
        }
    }

    @Override
    public final void onMoveFinished() {
        AnalyticsLogger.logVerbose(this.owner.logClass, "Move operation finished.");
        MoveState state = this.owner.moveState;
        synchronized (state) {
            state.moveInProgress = false;
        }
        // The flag is cleared before flushing and resuming, so any check of it during those calls
        // sees it cleared.
        RequestManager.flushAfterMove(this.owner);
        this.owner.resumeRequests();
    }

    @Override
    public final void onMoveProgress() {
        // The counts are fixed at 1/1 rather than taken from the store.
        AnalyticsLogger.logVerbose(this.owner.logClass, String.format(Locale.getDefault(), "Move operation in progress %d/%d", new Object[]{Integer.valueOf(1), Integer.valueOf(1)}));
    }
}
