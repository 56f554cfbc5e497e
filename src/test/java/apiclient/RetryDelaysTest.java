package apiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetryDelaysTest {

    @Test
    public void delaysRunThroughThePresetsThenRepeatTheLast() {
        RetryDelays<Object> delays = new RetryDelaysBuilder<Object>().setRetryCount(11).setFilter(item -> false).build();
        long[] expected = {65000, 65000, 120000, 120000, 120000, 300000, 300000, 300000, 10800000, 10800000, 10800000};
        for (long delay : expected) {
            assertFalse(delays.isFinished("result"));
            assertEquals(delay, delays.nextDelay());
        }
        assertTrue(delays.isFinished("result"));
    }

    @Test
    public void acceptedResultFinishesAtOnce() {
        assertTrue(new RetryDelaysBuilder<Object>().setRetryCount(3).build().isFinished("result"));
    }
}
