/*
 * Turns the asynchronous GD auth token request into a blocking call on one shared instance.
 * fetchToken is synchronized, so requests run one at a time: each clears the token, installs a
 * fresh latch, starts the request and waits until the callback counts that latch down. A success
 * stores the token only if its latch is still the current one, and a failure stores nothing, so
 * the caller then gets null.
 */
package app.jsonstore;

import com.solmetro.gd.utility.GDAuthTokenCallback;
import com.solmetro.gd.utility.GDUtility;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class AuthTokenProvider {

    final private static AuthTokenProvider INSTANCE = createInstance();

    private CountDownLatch latch;
    private final AtomicReference<String> token = new AtomicReference<>();

    private void requestGdToken(String objectString) {
        // Must run after latch is assigned, because the new callback captures latch when it is
        // constructed.
        new GDUtility().getGDAuthToken("", objectString, new AuthTokenCallback());
    }

    private void clearToken() {
        token.set(null);
    }

    private static AuthTokenProvider createInstance() {
        return new AuthTokenProvider();
    }

    private AuthTokenProvider() {
    }

    private class AuthTokenCallback implements GDAuthTokenCallback {

        // Bound to the latch of the request that created this callback.
        private final CountDownLatch requestLatch = latch;

        @Override
        public void onGDAuthTokenSuccess(String s) {
            // A callback from an earlier request, for example one whose waiter was interrupted,
            // finds a newer latch here and leaves the newer request's token alone.
            if (requestLatch == latch) {
                token.set(s);
            }
            requestLatch.countDown();
        }

        @Override
        public void onGDAuthTokenFailure(int i, String s) {
            requestLatch.countDown();
        }
    }

    public static void clear() {
        INSTANCE.clearToken();
    }

    private synchronized String fetchToken(String objectString) {
        token.set(null);
        latch = new CountDownLatch(1);
        requestGdToken(objectString);
        try {
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt, restores the interrupt flag and returns whatever token is set at that point, possibly null.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return token.get();
    }

    public static String getToken(String objectString) {
        return INSTANCE.fetchToken(objectString);
    }
}
