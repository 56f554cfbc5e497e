package app.config;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Obtains the push messaging token for a sender id from the push service.
 */
public interface PushTokenFetcher {

    String fetch(String senderId) throws InterruptedException, ExecutionException, TimeoutException;

    void deleteDefaultApp();

    boolean isPlayServicesAvailable();
}
