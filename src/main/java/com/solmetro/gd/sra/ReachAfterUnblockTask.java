package com.solmetro.gd.sra;

import com.solmetro.gd.network.ResultCallback;
import com.solmetro.gd.sracore.SraResponse;

/**
 * Starts the REACH of an SIS action once the application has been unblocked.
 */
final class ReachAfterUnblockTask implements Runnable {
    final SraResponseHandler handler;
    final SraResponse.SisActions.SisAction sisAction;
    final ResultCallback callback;

    ReachAfterUnblockTask(SraResponseHandler handler, SraResponse.SisActions.SisAction sisAction, ResultCallback callback) {
        this.handler = handler;
        this.sisAction = sisAction;
        this.callback = callback;
    }

    @Override
    public final void run() {
        handler.handleReach(sisAction.getActionAttributes(), callback);
    }
}
