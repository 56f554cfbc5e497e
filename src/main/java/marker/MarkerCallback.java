package marker;

/** The requesting call back for marker services. */
public interface MarkerCallback {

    /**
     * Notification that the marker has updated.
     *
     * @param marker
     *         The updated marker.
     */
    void onMarkerChanged(String marker);
}
