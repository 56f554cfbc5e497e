/*
 * Hook that receives each request whose upload succeeded.
 */
package z2;

import appinfo.AppMeta;

public interface RequestInterceptor {
    void intercept(AppMeta data);
}
