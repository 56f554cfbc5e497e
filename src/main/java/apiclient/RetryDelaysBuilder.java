/*
 * Builds RetryDelays from one static preset table of delays in milliseconds: eight delays given in
 * seconds, then one of three hours. setRetryCount and setFilter configure a builder, and build
 * passes both values to createRetry, which subclasses override to return their own RetryDelays
 * type. The default filter, ACCEPT_ALL, ends retrying on the first result.
 */
package apiclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RetryDelaysBuilder<T> {
    private static List<Long> sharedDelays;
    private int retryCount;
    private Filter<T> filter;
    
    static {
        RetryDelaysBuilder.sharedDelays = new ArrayList<Long>();
        RetryDelaysBuilder.addDelays(TimeUnit.SECONDS, new long[]{65L, 65L, 120L, 120L, 120L, 300L, 300L, 300L});
        RetryDelaysBuilder.addDelays(TimeUnit.HOURS, new long[]{3L});
    }
    
    private static void addDelays(TimeUnit timeUnit, long...delaysArray) {
        for(long delay:delaysArray) {
            RetryDelaysBuilder.sharedDelays.add(timeUnit.toMillis(delay));
        }
    }
    
    RetryDelaysBuilder() {
        super();
        this.retryCount = 0;
        this.filter = Filter.ACCEPT_ALL;
    }
    
    public RetryDelaysBuilder<T> setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public RetryDelaysBuilder<T> setFilter(Filter<T> filter) {
        this.filter = filter;
        return this;
    }
    
    protected RetryDelays<T> createRetry(int retryCount, Filter<T> filter) {
        return new RetryDelays(this.delaysFor(retryCount), filter);
    }

    public RetryDelays<T> build() {
        return this.createRetry(this.retryCount, this.filter);
    }

    // Repeats the last preset delay when more retries are requested than there are presets.
    List<Long> delaysFor(int retryCount) {
        // Entries are copied into a fresh list because nextDelay removes from it, which leaves the
        // shared table intact. For example, 3 retries give 65000, 65000, 120000 ms; 11 give the
        // nine presets plus two more of 10800000 ms; 0 gives an empty list, so isFinished is true
        // at once.
        List delays = new ArrayList<Long>(retryCount);
        delays.addAll(RetryDelaysBuilder.sharedDelays.subList(0, Math.min(retryCount, RetryDelaysBuilder.sharedDelays.size())));
        int remainder = retryCount - RetryDelaysBuilder.sharedDelays.size();
        if(remainder > 0) {
            delays.addAll(Collections.nCopies(remainder, RetryDelaysBuilder.sharedDelays.get(RetryDelaysBuilder.sharedDelays.size() - 1)));
        }
        return delays;
    }

    
}
