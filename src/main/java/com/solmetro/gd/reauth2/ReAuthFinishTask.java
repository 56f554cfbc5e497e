/*
 * Wraps the call to ReAuthManager.finishReAuth on the stored manager as a Runnable.
 */
package com.solmetro.gd.reauth2;

final class ReAuthFinishTask implements Runnable {
    final ReAuthManager manager;

    ReAuthFinishTask(ReAuthManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        ReAuthManager.finishReAuth(manager);
    }
}
