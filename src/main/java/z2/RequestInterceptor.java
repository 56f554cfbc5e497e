package z2;

import model.MarkerData;

/**
 * Called with each request the store has confirmed as updated.
 */
public interface RequestInterceptor {
    void intercept(MarkerData data);
}
