package z2;

import f3.AppMeta;

/**
 * Called with each request the store has confirmed as updated.
 */
public interface RequestInterceptor {
    void intercept(AppMeta data);
}
