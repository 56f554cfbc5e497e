/*
 * Uses reflection to report whether the location manager class is present and has a given public
 * method; each failure is logged through the analytics logger and becomes false instead of an
 * exception.
 */
package com.solmetro.gd.support;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.network3.MessageBuilder;
import java.lang.reflect.Method;

public final class LocationMethods {

    /**
     * Checks via reflection whether android.location.LocationManager exposes a public
     * method with the given name and parameter types.
     */
    public static boolean hasMethod(String methodName, @SuppressWarnings("rawtypes") Class[] cls) {
        @SuppressWarnings("rawtypes") Class clazz = null;
        try {
            clazz = Class.forName("android.location.LocationManager");
        } catch (ClassNotFoundException e) {
            AnalyticsLogger.logMessage("Class android.location.LocationManager is not available.",
                    LocationMethods.class);
        }
        // The class is null only when it failed to load, so the method lookup is skipped.
        if (clazz == null) {
            return false;
        }

        Method method = null;
        try {
            // getMethod needs the parameter types to match exactly, and it also finds public
            // methods inherited from superclasses; a null array counts as no parameters.
            method = clazz.getMethod(methodName, cls);
        } catch (NoSuchMethodException e) {
            AnalyticsLogger.logMessage("Method " + methodName + " is not available.", LocationMethods.class);
        } catch (SecurityException e) {
            AnalyticsLogger.logDetail(LocationMethods.class,
                    MessageBuilder.build("SecurityException Exception while invoking ", methodName, ". ").append(
                            e.getLocalizedMessage()).toString());
        }
        // Returns false whenever either exception above was caught, since method then stays null.
        return method != null;
    }
}
