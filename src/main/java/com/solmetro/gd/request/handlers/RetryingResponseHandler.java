/*
 * Holds a caller's callback and a file-transfer completion for one request. When a result is
 * delivered, it passes itself, together with both of these, into the owner's processResponse.
 */
package com.solmetro.gd.request.handlers;

import com.solmetro.gd.network.FileTransferHandler;
import com.solmetro.gd.network.ResultCallback;

final class RetryingResponseHandler implements ResultCallback {
    final RequestManager owner;
    final ResultCallback callback;
    final FileTransferHandler completion;

    RetryingResponseHandler(RequestManager owner, ResultCallback callback, FileTransferHandler completion) {
        this.owner = owner;
        this.callback = callback;
        this.completion = completion;
    }

    @Override
    public final void onResult(boolean delivered, int reason, String response) {
        // A delivered response goes back to the owner; a failure is passed straight to the callback.
        if (delivered) {
            RequestManager.processResponse(this.owner, response, this.callback, this, this.completion, false);
        } else if (this.callback != null) {
            this.callback.onResult(false, reason, response);
        }
    }
}
