/*
 * Reports SCEP configuration problems as a ServiceException carrying ERROR_SCEP_CONFIGURATION and
 * an empty argument array, with or without a cause.
 */
package scep;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

public class ScepConfigurationException extends ServiceException
{
	public ScepConfigurationException(String message) {
		super(ErrorCode.ERROR_SCEP_CONFIGURATION, message, new String[0]);
	}

	public ScepConfigurationException(String message, Throwable t) {
		super(ErrorCode.ERROR_SCEP_CONFIGURATION, message, new String[0], t);
	}
}
