package webview;

import org.chromium.support_lib_boundary.DropDataContentProviderBoundaryInterface;

/**
 * Gives access to the features of the WebView provider.
 */
public interface ProviderFactory {
    /**
     * Returns the provider's drop-data content provider as a boundary interface.
     */
    DropDataContentProviderBoundaryInterface getDropDataProvider();
}
