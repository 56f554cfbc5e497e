/*
 * Turns Location callbacks into a blocking read. getLocation waits up to 120 seconds until accept
 * releases it through the shared released flag, then returns the best fix so far, where a lower
 * accuracy value wins. Mode 1 releases on the first fix and skips the wait once a fix is stored.
 * Other modes release only from a later callback.
 */
package app.location;

import android.location.Location;

import java.util.function.Consumer;

import logging.ReportLogger;

public final class BlockingLocationConsumer implements Consumer<Location> {

    private final ReportLogger logger;
    private final int mode;
    private Location lastLocation;
    private boolean released;

    public BlockingLocationConsumer(int mode) {
        this.logger = ReportLogger.getInstance();
        this.mode = mode;
    }

    private synchronized void unlock() {
        logger.log(ReportLogger.infoLevel, BlockingLocationConsumer.class,
                "Unlocking location consumer...");
        released = true;
        this.notify();
    }

    private synchronized void lock() {
        try {
            logger.log(ReportLogger.infoLevel, BlockingLocationConsumer.class,
                    "Locking location consumer...");
            // The deadline is fixed up front (120000 ms, held in nanoseconds) and remaining is
            // recomputed after each wake, so spurious wakeups cannot stretch the total wait. The
            // remaining > 0 test also keeps wait(0), which would block indefinitely, from being
            // called.
            long deadline = System.nanoTime() + 120000L * 1000000L;
            long remaining = 120000L;
            while (!released && remaining > 0) {
                wait(remaining);
                remaining = (deadline - System.nanoTime()) / 1000000L;
            }
            released = false;
        } catch (InterruptedException ex) {
            logger.logException(ex);
            Thread.currentThread().interrupt();
        }
    }

    public Location getLocation() {
        synchronized (this) {
            if (mode != 1 || lastLocation == null) {
                lock();
            }
            return lastLocation;
        }
    }

    @Override
    public void accept(Location location) {
        // A null callback still releases the waiter when mode is 1 or a fix is already stored, so
        // getLocation need not sit out the full timeout.
        if (location == null) {
            logger.log(ReportLogger.infoLevel, BlockingLocationConsumer.class,
                    "Null deviceServices received. Ignored.");
            if (mode == 1 || lastLocation != null) {
                unlock();
            }
            return;
        }
        logger.log(ReportLogger.infoLevel, BlockingLocationConsumer.class,
                "Location received: " +
                        location.getProvider() +
                        ", LAT: " + location.getLatitude() +
                        ", LON: " + location.getLongitude() +
                        ", ACC: " + location.getAccuracy() +
                        ", TIME: " + location.getTime());

        // only mode 1 releases the waiting caller on the first location
        if (lastLocation == null) {
            lastLocation = location;
            if (mode != 1) {
                return;
            }
        } else if (location.getAccuracy() < lastLocation.getAccuracy()) {
            // Example: with ACC 30 stored, a new ACC 10 fix replaces it. A new ACC 50 fix keeps
            // the old one, yet unlock still runs and releases the caller.
            lastLocation = location;
        }
        unlock();
    }
}
