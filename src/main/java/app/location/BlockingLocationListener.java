/*
 * Blocking LocationListener: onLocationChanged keeps the first fix and then any fix with a smaller
 * accuracy value, while getLocation waits up to 120 seconds on the monitor until a callback sets
 * the shared released flag. Mode 1 releases on the first fix, and other modes release from the
 * second non-null fix onward. Unlike the consumer, getLocation always waits even when a fix is
 * stored, and null callbacks never release it.
 */
package app.location;

import android.location.Location;
import android.location.LocationListener;

import logging.ReportLogger;

public final class BlockingLocationListener implements LocationListener {

    private final ReportLogger logger;
    private final int mode;
    private Location lastLocation;
    private boolean released;

    public BlockingLocationListener(int mode) {
        this.logger = ReportLogger.getInstance();
        this.mode = mode;
    }

    private synchronized void unlock() {
        logger.log(ReportLogger.infoLevel, BlockingLocationListener.class,
                "Unlocking location listener...");
        released = true;
        this.notify();
    }

    private synchronized void lock() {
        try {
            logger.log(ReportLogger.infoLevel, BlockingLocationListener.class,
                    "Locking location listener...");
            long deadline = System.nanoTime() + 120000L * 1000000L;
            long remaining = 120000;
            while (!released && remaining > 0) {
                wait(remaining);
                remaining = (deadline - System.nanoTime()) / 1000000L;
            }
            // The flag is cleared after the wait whether it ended by release or by timeout. An
            // unlock that happened before getLocation therefore lets the next call return at once.
            released = false;
        } catch (InterruptedException ex) {
            logger.logException(ex);
            Thread.currentThread().interrupt();
        }
    }

    public Location getLocation() {
        lock();
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            logger.log(ReportLogger.infoLevel, BlockingLocationListener.class,
                    "Null deviceServices received. Ignored.");
            return;
        }
        logger.log(ReportLogger.infoLevel, BlockingLocationListener.class,
                "Location received: " +
                        location.getProvider() +
                        ", LAT: " + location.getLatitude() +
                        ", LON: " + location.getLongitude() +
                        ", ACC: " + location.getAccuracy() +
                        ", TIME: " + location.getTime());

        if (lastLocation == null) {
            lastLocation = location;
            // only mode 1 releases the waiting caller on the first location
            if (mode != 1) {
                return;
            }
        } else if (location.getAccuracy() < lastLocation.getAccuracy()) {
            // Only a strictly smaller accuracy value replaces the stored fix. An equal one keeps
            // the earlier fix but still releases the caller.
            lastLocation = location;
        }
        unlock();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }
}
