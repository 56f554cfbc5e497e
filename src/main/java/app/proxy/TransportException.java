/*
 * Reports HTTP transport failures as a ServiceException carrying ErrorCode.ERROR_HTTP_TRANSPORT
 * and an empty argument array, with or without an underlying cause.
 */
package app.proxy;

import com.garrobex.emalib.util.ErrorCode;

import app.device2.ServiceException;

/** An HTTP transport exception. */
public class TransportException extends ServiceException {
  public TransportException(String description) {
      super(ErrorCode.ERROR_HTTP_TRANSPORT, description, new String[0]);
  }

  public TransportException(String description, Throwable cause) {
      super(ErrorCode.ERROR_HTTP_TRANSPORT, description, new String[0], cause);
  }
}
