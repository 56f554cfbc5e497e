package account;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Reports a timeout of the Google work account authenticator.
 */

public class GoogleAuthTimeoutException extends AccountException {

  /**
   * Creates the exception with a specific error message.
   *
   * @param errorMessage the detail message for this exception.
   */
  public GoogleAuthTimeoutException(String errorMessage) {
    // The error code is fixed and the details array is always empty; only the message varies.
    super(ErrorCode.ERROR_GOOGLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT, errorMessage, new String[0]);
  }
}
