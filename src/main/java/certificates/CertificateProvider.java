package certificates;

import rating.Severity;

import java.util.LinkedList;
import java.util.List;

/**
 * Source of the certificate expiration status shown by the launcher's certificate badge. Until a
 * status has been received, hasStatus() is false.
 */
public abstract class CertificateProvider {

    public interface StatusListener {
        void onStatusChanged(Severity status);
    }

    private final List<StatusListener> listeners = new LinkedList<>();

    public abstract boolean isEnabled();

    public abstract boolean hasStatus();

    public abstract Severity getStatus();

    public void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * The launcher's certificate mark shows only while the provider is enabled and its status is
     * above NONE.
     */
    public boolean shouldShowMark() {
        return isEnabled() && getStatus().ordinal() > Severity.NONE.ordinal();
    }
}
