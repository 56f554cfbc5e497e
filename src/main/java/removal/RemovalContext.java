package removal;

/**
 * State kept while the device is managed that must be cleared when it is unmanaged.
 */
public interface RemovalContext {

    void reset();
}
