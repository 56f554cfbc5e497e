/*
 * Runs a subclass's fetch() through execute(), which maps transport failures to
 * ServiceErrorException, and holds a name plus the status codes that isAllowedStatus rejects.
 */
package app.proxy;

import app.device2.NetworkException;

import com.garrobex.emalib.util.ServiceErrorException;
import com.garrobex.emalib.util.ErrorCode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Handler for response
 */
public abstract class ResponseHandler {

  protected final String name;

  private final List<Integer> disallowedStatuses;

  /**
   * Gives no disallowed codes, so isAllowedStatus returns true for every status.
   */
  protected ResponseHandler(String name) {
    this(name, new int[0]);
  }

  protected ResponseHandler(String name, int status) {
    this(name, new int[]{status});
  }

  /**
   * The array is copied into a list, so later changes to the caller's array have no effect;
   * duplicate codes are harmless.
   */
  protected ResponseHandler(String name, int[] disallowedStatuses) {
    this.name = name;
    List<Integer> codes = new ArrayList<>(disallowedStatuses.length);
    for (int code : disallowedStatuses) {
      codes.add(code);
    }
    this.disallowedStatuses = codes;
  }

  /**
   * Looks up the autoboxed value, so isAllowedStatus(404) is false only when 404 was given to a
   * constructor.
   */
  public boolean isAllowedStatus(int status) {
    return !disallowedStatuses.contains(status);
  }

  protected abstract ProxyResponse fetch() throws NetworkException, ServiceErrorException,
      TransportException;

  /**
   * Only TransportException is translated; NetworkException and ServiceErrorException thrown by fetch
   * pass through unchanged.
   */
  public final ProxyResponse execute() throws NetworkException, ServiceErrorException {
    try {
      return fetch();
    } catch (TransportException e) {
      if (ExceptionUtils.getRootCause(e) instanceof UnsupportedOperationException) {
        // An UnsupportedOperationException as root cause is reported as a server that is too old
        throw new ServiceErrorException(ErrorCode.ERROR_SERVER_IS_TOO_OLD, ServiceErrorException.ErrorType.SERVER_ERROR,
            e.getMessage());
      } else {
        throw new ServiceErrorException(ServiceErrorException.ErrorType.SERVER_ERROR, e.getMessage(), e);
      }
    }
  }

}
