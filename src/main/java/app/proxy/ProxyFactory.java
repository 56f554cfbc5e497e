/*
 * Creates a dynamic proxy of one interface that routes every call to the given InvocationHandler.
 */
package app.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class ProxyFactory {

    public static <T> T createProxy(Class<T> interfaceClass,
                             InvocationHandler handler) {

        // A null handler yields null rather than an exception.
        if (handler == null) {
            return null;
        }
        // The interface must be an interface visible from this class's loader, or
        // Proxy.newProxyInstance throws IllegalArgumentException.
        ClassLoader classLoader = ProxyFactory.class.getClassLoader();
        Object proxyInstance = Proxy.newProxyInstance(classLoader,
                new Class[]{interfaceClass}, handler);

        return interfaceClass.cast(proxyInstance);
    }
}
