/*
 * Reads Android system properties by reflection on the hidden android.os.SystemProperties class.
 * The static block looks up its get(String) method once, when the class loads. If the class or
 * method is not found, a warning is logged and getMethod stays null, and every later get call then
 * returns null.
 */
package app.device2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import logging.ReportLogger;

public class SystemProperties {
	private static final ReportLogger logger = ReportLogger.getInstance();

	private static Method getMethod;

	static {
		try {
			final Class<?> systemPropertiesClazz = Class.forName("android.os.SystemProperties");
			getMethod = systemPropertiesClazz.getDeclaredMethod("get", String.class);
		} catch (ClassNotFoundException e) {
			logger.logWithException(ReportLogger.warningLevel, SystemProperties.class,
					"ClassNotFoundException: Failed to get system property get method!", e);
		} catch (NoSuchMethodException e) {
			logger.logWithException(ReportLogger.warningLevel, SystemProperties.class,
					"NoSuchMethodException: Failed to get system property get method!", e);
		}
	}

	public String get(String property) {
		if (getMethod == null) {
			return null;
		}
		try {
			// The target method is static, so invoke takes a null receiver; access and invocation
			// failures are logged and give null, while other reflection errors are not caught.
			return (String) getMethod.invoke(null, property);
		} catch (IllegalAccessException e) {
			logger.logWithException(ReportLogger.warningLevel, SystemProperties.class,
					"IllegalAccessException: Failed to access system property " + property, e);
		} catch (InvocationTargetException e) {
			logger.logWithException(ReportLogger.warningLevel, SystemProperties.class,
					"InvocationTargetException: Failed to access system property " + property, e);
		}
		return null;
	}
}
