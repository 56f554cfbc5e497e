package z2;

import model.Request;

/**
 * Called with each request the store has confirmed as updated.
 */
public interface RequestInterceptor {
    void intercept(Request data);
}
