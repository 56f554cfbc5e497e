package com.solmetro.gd.sra;

import com.solmetro.gd.network.ResultCallback;
import com.solmetro.gd.sracore.SraResponse;

/**
 * Handles an SRA response again once the application has been unblocked.
 */
final class ResponseAfterUnblockTask implements Runnable {
    final SraResponseHandler handler;
    final SraResponse sraResponse;
    final ResultCallback callback;

    ResponseAfterUnblockTask(SraResponseHandler handler, SraResponse sraResponse, ResultCallback callback) {
        this.handler = handler;
        this.sraResponse = sraResponse;
        this.callback = callback;
    }

    @Override
    public final void run() {
        handler.handleResponse(false, sraResponse, callback);
    }
}
