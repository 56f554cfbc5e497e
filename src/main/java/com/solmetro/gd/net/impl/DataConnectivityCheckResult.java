package com.solmetro.gd.net.impl;

/**
 * Result of a data connectivity (walled garden) check.
 */
public class DataConnectivityCheckResult {

    private final DataConnectivityType result;

    public DataConnectivityCheckResult(DataConnectivityType result) {
        this.result = result;
    }

    public DataConnectivityType getResult() {
        return result;
    }
}
