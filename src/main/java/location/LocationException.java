package location;

import app.device2.EmaException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Class LocationException used for representing errors of location requests to the service
 */
final class LocationException extends EmaException {

  /**
   * Every location failure is reported as UNKNOWN_ERROR. The constructor taking an exception
   * passes the underlying cause to ServiceException.
   */
  LocationException(String message) {
    super(ErrorCode.UNKNOWN_ERROR, message, null, null);
  }

  LocationException(String message, Exception e) {
    super(ErrorCode.UNKNOWN_ERROR, message, null, e);
  }
}
