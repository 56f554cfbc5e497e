package com.solmetro.gt.MDMConsumer;

/**
 * Receives the outcome of validating an MDM provider: whether it is managed, the index of the
 * certificate that matched (-1 for none), whether an error occurred, and the provider's reason.
 */
public interface MDMConsumerListener {
    void onResult(boolean result, int provider, boolean error, String errorReason);
}
