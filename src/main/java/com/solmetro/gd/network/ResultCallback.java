package com.solmetro.gd.network;

/**
 * Interface define APIs to be used as callback.
 */
public interface ResultCallback {
    /**
     * The success flag arrives together with a response code and a message describing the outcome.
     */
    void onResult(boolean isSuccess, int responseCode, String message);
}
