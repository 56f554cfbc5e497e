package knox;

/**
 * A Knox policy call failed or was refused.
 */
@SuppressWarnings("serial")
public class KnoxException extends Exception {

    public KnoxException(String message) {
        super(message);
    }
}
