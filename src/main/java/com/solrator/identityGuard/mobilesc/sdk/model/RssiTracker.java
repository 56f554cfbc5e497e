package com.solrator.identityGuard.mobilesc.sdk.model;

/**
 * Class used to contain rssi data and keep track of low readings
 */
public class RssiTracker {

    private int threshold;
    private int lastRssi;
    private int lowCount;

    /**
     * Constructor. Sets the default rssi threshold
     */
    public RssiTracker() {
        setThreshold(-100);
    }

    /**
     * Constructor
     *
     * @param timingThreshold - The rssi threshold, from -100 to 0
     */
    public RssiTracker(int timingThreshold) {
        setThreshold(timingThreshold);

    }

    public synchronized int getThreshold() {
        return threshold;
    }

    public synchronized void setThreshold(int threshold) {

        // Thresholds outside -100..0 are ignored
        if(threshold < -100 || threshold > 0)
            return;

        this.threshold = threshold;
        // Integer.MAX_VALUE marks "no reading yet". It is never below the threshold, so isTimedOut
        // stays false until a reading arrives.
        this.lastRssi = Integer.MAX_VALUE;
        this.lowCount = 0;
    }

    /**
     * Add an rssi value. Function will return true if the rssi has been below the threshold for three readings.
     * @param rssi
     * @return true if the rssi has been below the threshold for three readings.
     */
    public synchronized boolean addReading(short rssi) {
        // Readings are clamped to -100..0. With the default threshold of -100, a clamped -100 is
        // not below it, so no reading counts as low.
        if(rssi < -100)
            rssi = -100;
        else if(rssi > 0)
            rssi = 0;

        this.lastRssi = rssi;
        if(lastRssi < threshold) {
            lowCount++;
        } else {
            lowCount = 0;
        }

        // Three consecutive low readings are needed; any reading at or above the threshold resets
        // the count.
        return lowCount >= 3;
    }

    /**
     * Determines if the last rssi reading has timed out
     * @return true if the last rssi reading has timed out
     */
    public synchronized boolean isTimedOut() {
        // Shares lowCount with addReading. With a threshold of -80, three low readings give a
        // count of 3, and the next call reaches 4 and reports a timeout. Pinning lastRssi to -100
        // keeps later calls returning true while the threshold is above -100.
        if(lastRssi < threshold) {
            lowCount++;
            if(lowCount >= 4) {
                lastRssi = (byte) 0x9c; //-100 dbm
                return true;
            }

        }
        return false;
    }

    /**
     * Returns the rssi from the last value that was read
     * @return the last rssi value
     */
    public synchronized int getLastRssi() {
        // Throws until the first addReading after construction or setThreshold.
        if(this.lastRssi == Integer.MAX_VALUE)
            throw new IllegalStateException("No value yet");
        return this.lastRssi;

    }
}
