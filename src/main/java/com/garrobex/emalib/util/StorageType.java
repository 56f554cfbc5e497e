package com.garrobex.emalib.util;

import app.device2.Utils;

public enum StorageType{
    STANDARD, RAM, INTERNAL, CARD;

    public static final long DEFAULT_THRESHOLD = 1024;
    public static final long SMALLER_THRESHOLD_VALUE = 8;
    public static final long DEFAULT_RAM_THRESHOLD = 128;
    private static final long BYTES_PER_MB = 1048576;

    public double toMb(double bytes, long threshold) {
        double megabytes = bytes / BYTES_PER_MB;

        // Round down to a multiple of the threshold, or of an eighth of it when the value is smaller.
        if (threshold > 0) {
            megabytes -= megabytes % (threshold > megabytes ? threshold / SMALLER_THRESHOLD_VALUE : threshold);
        }

        return megabytes;
    }

    public String toMbString(double bytes, long threshold) {
        return Utils.format("%.2f", toMb(bytes, threshold));
    }
}
