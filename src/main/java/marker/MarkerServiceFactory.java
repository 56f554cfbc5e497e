package marker;

/**
 * The joiner between the MarkerRequest interface and the service. This
 * represents the class which creates the object which communicates to the service.
 */
public interface MarkerServiceFactory {

    /**
     * Creates a service to for requesting markers.
     *
     * @param req
     *         The class passed to the service to update the markers.
     *
     * @return An interface for communicating the content to a service.
     */
    MarkerRequest create(String name, MarkerCallback req);
}
