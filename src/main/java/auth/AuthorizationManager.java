package auth;

import com.solmetro.gd.icc.GDService;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.icc.GDServiceListener;

import launcher.ServiceListenerHolder;
import logging.ReportLogger;

/**
 * Holds whether GD has authorized the app. The application hands it a ready callback and a GD
 * service listener at start; once authorization arrives the listener is registered with GD and
 * the ready callback is told.
 */
public class AuthorizationManager {

    public interface ReadyCallback {
        void onReady();
    }

    private static AuthorizationManager instance;

    private final ReportLogger logger = ReportLogger.getInstance();
    private boolean authorized;
    private ReadyCallback readyCallback;
    private GDServiceListener serviceListener;

    public static synchronized AuthorizationManager getInstance() {
        if (instance == null) {
            instance = new AuthorizationManager();
        }
        return instance;
    }

    public synchronized void setReadyCallback(ReadyCallback readyCallback) {
        this.readyCallback = readyCallback;
    }

    public synchronized void setServiceListener(GDServiceListener serviceListener) {
        this.serviceListener = serviceListener;
        ServiceListenerHolder.getInstance().setServiceListener(serviceListener);
    }

    public synchronized boolean isAuthorized() {
        return authorized;
    }

    public synchronized void setAuthorized(boolean authorized) {
        boolean becameAuthorized = authorized && !this.authorized;
        this.authorized = authorized;
        if (!becameAuthorized) {
            return;
        }
        if (serviceListener != null) {
            try {
                GDService.setServiceListener(serviceListener);
            } catch (GDServiceException e) {
                logger.logWithException(ReportLogger.errorLevel, AuthorizationManager.class,
                        "Exception occurred registering GD service listener.", e);
            }
        }
        if (readyCallback != null) {
            readyCallback.onReady();
        }
    }
}
