package com.google.android.apps.work.dpcsupport;

/**
 * Callbacks used when removing work accounts.
 */
public abstract class WorkAccountsRemovedCallback {

  /**
   * The error codes that can occur in {@link WorkAccountsRemovedCallback#onError}.
   */
  public enum Error {
    /**
     * An account could not be removed.
     */
    EXCEPTION_REMOVING_ACCOUNT,

    /**
     * A precondition was not met:
     *
     * <ul>
     *   <li>Play Services is not installed.</li>
     *   <li>Play Services is out of date: In this case, you must call
     *     ensureWorkingEnvironment() first.</li>
     * </ul>
     */
    FAILED_PRECONDITION,
  }

  /**
   * This is called when the work accounts were successfully removed.
   */
  public abstract void onSuccess();

  /**
   * This is called when an error occurs during account removal.
   *
   * @param error The type of the error.
   */
  public abstract void onError(Error error);

  /**
   * Called when the operation fails because of an exception. By default this forwards to {@link #onError}.
   *
   * @param errorCode The code corresponding to the exception.
   * @param e the exception that caused the failure.
   */
  public void onFailure(Error errorCode, Throwable e) {
    // Only the code is forwarded and the exception is dropped. Override this method to see it.
    // Precondition failures from WorkAccountRemover arrive here with an IllegalStateException.
    onError(errorCode);
  }
}
