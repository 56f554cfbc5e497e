/*
 * When run, hands its pending call to the owning processor's assignRequestToExecutor, so that
 * hand-off can be scheduled as a task.
 */
package com.solmetro.gd.http;

final class LocationNotifier implements Runnable {
    final RequestProcessor owner;
    final PendingCall call;

    LocationNotifier(RequestProcessor owner, PendingCall call) {
        this.owner = owner;
        this.call = call;
    }

    @Override
    public final void run() {
        this.owner.assignRequestToExecutor(this.call);
    }
}
