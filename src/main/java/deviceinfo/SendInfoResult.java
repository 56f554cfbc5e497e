/*
 * Holds the outcome of sending device info: a result code and a server ErrorCode, each null until
 * its setter is called, and both printed by toString.
 */
package deviceinfo;

import com.garrobex.emalib.util.ErrorCode;

public class SendInfoResult
{
  public enum ResultCode
  {
    SUCCESS,
    UNAUTHORIZED,
    GONE,
    GENERIC_ERROR
  }

  private ResultCode resultCode;
  private ErrorCode serverError;

  public void setServerError(ErrorCode error)
  {
    this.serverError = error;
  }

  public void setResultCode(ResultCode code)
  {
    this.resultCode = code;
  }

  public ErrorCode getServerError()
  {
    return serverError;
  }

  public ResultCode getResultCode()
  {
    return resultCode;
  }

  @Override
  public String toString()
  {
    return "SendInfoResult{" +
        "serverError=" + serverError +
        ", resultCode=" + resultCode +
        '}';
  }
}
