/*
 * Finds the WebView provider's class loader, calls a static factory-creation method in it by
 * reflection, and wraps the returned InvocationHandler as a ProviderFactory. On Android P and
 * later the loader comes from the public API. On older releases it is the loader of the factory
 * object that WebView holds in a non-public method. Below Lollipop, or when the glue class is
 * missing, a DefaultProviderFactory is used instead, and other reflection failures become
 * RuntimeException. getCachedProviderFactory builds the result lazily, only once, through a holder
 * class.
 */
package webview;

import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

import boundary.BoundaryProxies;

/**
 * Loads the provider factory.
 */
public class ProviderFactoryLoader {
    /**
     * Returns the WebView factory obtained through reflection.
     */
    private static Object getWebViewFactory() {
        try {
            Method method = WebView.class.getDeclaredMethod("getFactory");
            // setAccessible allows the call even if the method is not public. The null receiver in
            // invoke works only because the method is static.
            method.setAccessible(true);
            return method.invoke(null);
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the ClassLoader that should be used to load the provider.
     */
    public static ClassLoader getProviderClassLoader() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return WebViewHelper.getClassLoader();
        }
        else {
            Object delegate = getWebViewFactory();
            // Below P, the loader that defined the factory object's class serves as the provider's
            // loader.
            return delegate.getClass().getClassLoader();
        }
    }

    /**
     * Returns the lazily created, cached ProviderFactory.
     */
    public static ProviderFactory getCachedProviderFactory() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        /**
         * JVM class initialization runs createProviderFactory once, on the first access to Holder,
         * and is thread-safe. If it throws, later accesses fail with NoClassDefFoundError.
         */
        static final ProviderFactory INSTANCE = createProviderFactory();
    }

    /**
     * Uses SupportLibReflectionUtil to load an instance of the
     * WebViewProviderFactoryBoundaryInterface. Below API 21, or when that class is not on the
     * classpath, a default factory is returned instead.
     */
    static ProviderFactory createProviderFactory() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new DefaultProviderFactory();
        }
        else {
            InvocationHandler invocationHandler;
            try {
                invocationHandler = createFactoryHandler();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException ex) {
                // ClassNotFoundException is the only reflection failure treated as a normal case,
                // and it yields the default factory rather than an exception.
                return new DefaultProviderFactory();
            } catch (NoSuchMethodException ex) {
                throw new RuntimeException(ex);
            }

            return new ProviderFactoryAdapter(
                    BoundaryProxies.create(
                            WebViewProviderFactoryBoundaryInterface.class,
                            invocationHandler));
        }
    }

    private static InvocationHandler createFactoryHandler() throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader classLoader = getProviderClassLoader();
        // Passing false loads the class without running its static initializers. They run when the
        // method is invoked below.
        Class<?> supportLibraryFactoryClass =
                Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                        classLoader);
        Method createWebViewProviderFactory = supportLibraryFactoryClass
                .getDeclaredMethod("createWebViewProviderFactory");
        // The result is cast to InvocationHandler. A different type would throw
        // ClassCastException, which createProviderFactory does not catch.
        return (InvocationHandler) createWebViewProviderFactory.invoke(null);
    }
}
