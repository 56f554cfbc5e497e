/*
 * Fetches a resource by URL as a string, with refresh and readiness checks.
 */
package app.config;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface ResourceFetcher {

    /**
     * May block: it declares the interrupt, execution and timeout exceptions of a timed wait.
     */
    String fetch(String url) throws InterruptedException, ExecutionException, TimeoutException;

    void refresh();

    boolean isReady();

}
