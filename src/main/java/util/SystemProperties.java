/*
 * Reads Android system properties through reflection on the hidden android.os.SystemProperties
 * class. The static block looks up its get(String) method once, when the class loads, and get then
 * invokes it per key. On the caught failures both steps log a warning and leave the result null.
 */
package util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import logging.ReportLogger;

public class SystemProperties {
    private static final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Stays null when the lookup fails, which makes every later get return null without trying.
     */
    private static Method getMethod = null;

    static {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            getMethod = clazz.getDeclaredMethod("get", String.class);
        } catch (ClassNotFoundException e) {
            logger.logWithException(ReportLogger.warningLevel, SystemProperties.class,
                    "ClassNotFoundException: Failed to get system property get method!", e);
        } catch (NoSuchMethodException e) {
            logger.logWithException(ReportLogger.warningLevel, SystemProperties.class,
                    "NoSuchMethodException: Failed to get system property get method!", e);
        }
    }

    public String get(String key) {
        String value = null;
        if (getMethod == null) {
            return value;
        }
        try {
            // The receiver is null because get is static on that class.
            value = (String) getMethod.invoke(null, key);
        } catch (IllegalAccessException e) {
            logger.logWithException(ReportLogger.warningLevel, SystemProperties.class,
                    "IllegalAccessException: Failed to access system property " + key, e);
        } catch (InvocationTargetException e) {
            logger.logWithException(ReportLogger.warningLevel, SystemProperties.class,
                    "InvocationTargetException: Failed to access system property " + key, e);
        }
        return value;
    }
}
