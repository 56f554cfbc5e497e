/*
 * Tracks a consumable list of retry delays in milliseconds plus a stop filter: retrying ends once
 * the filter accepts a result or no delays remain.
 */
package apiclient;

import java.util.List;

public class RetryDelays<T> {
    private Filter<T> filter;
    private List<Long> delays;
    
    static {
        new RetryDelaysBuilder().setRetryCount(0).build();
    }
    
    RetryDelays(List<Long> delays, Filter<T> filter) {
        this.filter = filter;
        this.delays = delays;
    }

    private boolean isExhausted() {
        return this.delays.isEmpty();
    }

    public boolean isFinished(T object) {
        // The filter runs on every call, even after the delays have run out.
        return this.filter.accept(object) || this.isExhausted();
    }

    public long nextDelay() {
        return this.delays.remove(0);
    }
}
