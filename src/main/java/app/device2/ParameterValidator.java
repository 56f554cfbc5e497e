/*
 * Throws ParameterException when a string parameter is null or not a parsable integer.
 */
package app.device2;

public final class ParameterValidator {

	public static void validateInteger(String parameter, String paramValue)
			throws ParameterException {

		validateNotNull(parameter, paramValue);

		try {
			// The value parsed is parameter, while paramValue only labels messages:
			// validateInteger("12a", "port") throws "port is not an Integer: 12a".
			Integer.parseInt(parameter);
		} catch (NumberFormatException e) {
			throw new ParameterException(paramValue + " is not an Integer: "
					+ parameter, e);
		}
	}

	public static void validateNotNull(String parameter, String paramValue)
			throws ParameterException {

		if (parameter == null) {
			throw new ParameterException(paramValue + " is Null");
		}

	}

}
