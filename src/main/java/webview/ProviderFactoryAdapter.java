/*
 * Turns a raw provider-factory boundary object into a ProviderFactory. Each request asks the
 * delegate for its drop-data provider and wraps the result in a typed proxy through
 * BoundaryProxies.
 */
package webview;

import org.chromium.support_lib_boundary.DropDataContentProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

import boundary.BoundaryProxies;

/**
 * Adapter to convert a Boundary Interface WebViewProviderFactoryBoundaryInterface to
 * a ProviderFactory.
 */
public class ProviderFactoryAdapter implements ProviderFactory {
    final WebViewProviderFactoryBoundaryInterface delegate;

    public ProviderFactoryAdapter(WebViewProviderFactoryBoundaryInterface delegate) {
        this.delegate = delegate;
    }

    @Override
    public DropDataContentProviderBoundaryInterface getDropDataProvider() {
        // A new proxy is built on every call, and this adapter caches nothing.
        return BoundaryProxies.create(DropDataContentProviderBoundaryInterface.class, delegate.getDropDataProvider());
    }
}
