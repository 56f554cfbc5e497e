package z2;

/**
 * Told when the marker service is bound and each time the marker store was updated, so it can read
 * its marker again.
 */
public interface ServiceUpdateListener {
    void onServiceBound();

    void onServiceUpdated();
}
