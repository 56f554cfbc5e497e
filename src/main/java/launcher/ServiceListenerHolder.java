package launcher;

import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gd.icc.GDServiceListener;

/**
 * Process-wide holder of the GD service listener that takes launch and open-url messages in
 * process, and of the client listener used for ICC sends. Unset listeners are null.
 */
public final class ServiceListenerHolder {

    private static final ServiceListenerHolder instance = new ServiceListenerHolder();

    private GDServiceListener serviceListener;
    private GDServiceClientListener clientListener;

    public static ServiceListenerHolder getInstance() {
        return instance;
    }

    public GDServiceListener getServiceListener() {
        return serviceListener;
    }

    public void setServiceListener(GDServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public GDServiceClientListener getClientListener() {
        return clientListener;
    }
}
