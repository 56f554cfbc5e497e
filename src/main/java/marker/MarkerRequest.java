package marker;

/**
 * A request to a marker service. This will be created by being called by the marker request
 * factory and ended by calling the call to remove.
 */
public interface MarkerRequest {

    /** Removes the registered listener of the request. */
    void remove();

    /**
     * Updates a current request with a new string.
     *
     * @param marker
     *         The new marker string.
     */
    void update(String marker);
}
