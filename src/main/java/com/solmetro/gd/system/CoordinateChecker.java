package com.solmetro.gd.system;

/**
 * Checks a geographic position given as latitude and longitude in degrees.
 */
public final class CoordinateChecker {

    private static final CoordinateChecker instance = new CoordinateChecker();

    private CoordinateChecker() {
    }

    public static CoordinateChecker getInstance() {
        return instance;
    }

    /**
     * 1 when latitude lies in [-90, 90] and longitude in [-180, 180], 0 when either is out of
     * range, -1 when either is not a number.
     */
    public int check(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return -1;
        }
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            return 0;
        }
        return 1;
    }
}
