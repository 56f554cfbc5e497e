package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmTokenFetcherTest {

    private final FcmTokenFetcher fetcher = new FcmTokenFetcher(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        fetcher.deleteDefaultApp();
    }

    @Test
    public void fetchStartsFirebaseAndAsksFirebaseMessagingForAToken() throws Exception {
        // The register poll runs fetch off the main thread. The token task then fails here (the options'
        // ids stay encoded) or times out: checked exceptions that FcmRegistrar retries, not an Error.
        Future<String> fetch = Executors.newSingleThreadExecutor().submit(() -> fetcher.fetch("123456789"));
        try {
            fetch.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            assertTrue(String.valueOf(cause), cause instanceof ExecutionException || cause instanceof TimeoutException);
        }
        assertEquals("123456789", FirebaseApp.getInstance().getOptions().getGcmSenderId());
    }
}
