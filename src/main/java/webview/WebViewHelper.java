/*
 * Thin static wrappers let callers reach platform WebView and TracingController calls through one
 * class. startTracing first converts the androidx TracingConfig into the platform TracingConfig,
 * then starts tracing with it.
 */
package webview;

import android.os.Looper;
import android.webkit.TracingController;
import android.webkit.WebView;

import androidx.webkit.TracingConfig;

import java.io.OutputStream;
import java.util.concurrent.Executor;

public class WebViewHelper {
    public static boolean stopTracing(TracingController tracingController,
                                      OutputStream outputStream,
                                      Executor executor) {
        return tracingController.stop(outputStream, executor);
    }

    public static void startTracing(TracingController tracingController, TracingConfig config) {
        // Both the predefined and the custom categories go into one builder and the mode is
        // copied, so the platform config carries the same settings as the androidx one.
        android.webkit.TracingConfig platformConfig = new android.webkit.TracingConfig.Builder()
                .addCategories(config.getPredefinedCategories())
                .addCategories(config.getCustomIncludedCategories())
                .setTracingMode(config.getTracingMode())
                .build();
        tracingController.start(platformConfig);
    }

    public static void setDataSuffix(String suffix) {
        // The platform throws IllegalStateException if a WebView has already been initialized in
        // this process, so this must be called first.
        WebView.setDataDirectorySuffix(suffix);
    }

    public static boolean isTracing(TracingController tracingController) {
        return tracingController.isTracing();
    }

    public static Looper getWebViewLooper(WebView webview) {
        return webview.getWebViewLooper();
    }

    /**
     * ProviderFactoryLoader uses this loader on Android P and later.
     */
    public static ClassLoader getClassLoader() {
        return WebView.getWebViewClassLoader();
    }

    public static TracingController getTracingController() {
        return TracingController.getInstance();
    }
}
