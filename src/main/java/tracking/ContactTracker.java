package tracking;

/**
 * Keeps the time at which the device last contacted the management server.
 */
public interface ContactTracker {

    void reset();

    long getLastContactTime();

    void clearLastContact();
}
