/*
 * Bug-report sending failure with its own error code and null args, so no error value is set.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

public class SendBugReportException extends ServiceException {
	public SendBugReportException(String message) {
		super(ErrorCode.ERROR_SEND_BUG_REPORT, message, null);
	}
}
