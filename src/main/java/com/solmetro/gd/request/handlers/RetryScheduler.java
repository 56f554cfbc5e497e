package com.solmetro.gd.request.handlers;

import com.solmetro.gd.network.FileTransferHandler;
import com.solmetro.gd.runnables.ActivityTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sends a failed GET Config or POST Historical request again after RETRY_DELAY_SECONDS, on the GD
 * background executor, through the engine's network client. Without a client nothing is
 * scheduled. A retry that comes due while the event files are moved is held until the move ends.
 */
final class RetryScheduler {
    private static final long RETRY_DELAY_SECONDS = 60;
    final RequestManager owner;
    private final FileTransferHandler networkClient;
    // Guarded by the owner's MoveState lock, like the flag it depends on.
    private final List<Runnable> heldRequests = new ArrayList<>();

    RetryScheduler(RequestManager owner, FileTransferHandler networkClient) {
        this.owner = owner;
        this.networkClient = networkClient;
    }

    /**
     * The config is fetched into the folder of the historical file.
     */
    final void scheduleConfigRetry() {
        schedule(() -> networkClient.download(owner.historicalFile.getParentFile(), new ConfigResponseHandler(owner, false)));
    }

    final void scheduleHistoricalRetry() {
        schedule(() -> networkClient.upload(owner.historicalFile, new HistoricalPostResponseHandler(owner)));
    }

    private void schedule(Runnable request) {
        if (networkClient == null) {
            return;
        }
        ActivityTracker.getInstance().getScheduledExecutor().schedule(() -> send(request), RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    private void send(Runnable request) {
        MoveState state = owner.moveState;
        synchronized (state) {
            if (state.moveInProgress) {
                heldRequests.add(request);
                return;
            }
        }
        request.run();
    }

    /**
     * Sends the retries held during a move, outside the lock.
     */
    final void sendHeldRequests() {
        List<Runnable> held;
        synchronized (owner.moveState) {
            held = new ArrayList<>(heldRequests);
            heldRequests.clear();
        }
        for (Runnable request : held) {
            request.run();
        }
    }
}
