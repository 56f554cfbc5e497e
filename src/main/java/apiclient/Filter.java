/*
 * Declares a one-method predicate over items, with a shared ACCEPT_ALL instance that accepts any
 * input; RetryDelays uses it to decide when retrying stops.
 */
package apiclient;

public interface Filter<T> {
    Filter ACCEPT_ALL = new Filter() {
        @Override
        public boolean accept(Object object) {
            return true;
        }
    };
    boolean initialized = Filter.initialize();

    boolean accept(T item);

    static boolean initialize() {
        new Filter() {
            @Override
            public boolean accept(Object object) {
                return false;
            }
        };
        return true;
    }
}
