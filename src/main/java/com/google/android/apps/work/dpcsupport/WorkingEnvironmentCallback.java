package com.google.android.apps.work.dpcsupport;

/**
 * Receives progress and the final outcome while the working environment is prepared. Subclasses
 * must implement onReady and onError. onProgress does nothing unless it is overridden.
 */
public abstract class WorkingEnvironmentCallback {
  /** The {@code Error} codes that can occur in {@link WorkingEnvironmentCallback#onError}. */
  public enum Error {
    /** Play Store was not found. */
    PLAY_STORE_NOT_FOUND,
    /** Play Store was outdated. */
    PLAY_STORE_OUTDATED,
    /** Download of Play Store failed. */
    PLAY_STORE_DOWNLOAD_FAILED,
    /** There was a timeout downloading Play Store. */
    PLAY_STORE_DOWNLOAD_TIMEOUT,
    /** Install of Play Store failed. */
    PLAY_STORE_INSTALL_FAILED,
    /** Play Store did not have the expected signature. */
    PLAY_STORE_SIGNATURE_MISMATCH,
    /** Play Services was not found. */
    PLAY_SERVICES_NOT_FOUND,
    /** Play Services was out of date. */
    PLAY_SERVICES_OUTDATED,
    /** Update of Google Play services failed. */
    PLAY_SERVICES_PACKAGE_UPDATE_FAILED,
    /** Error creating a session to update Google Play services. */
    PLAY_SERVICES_SESSION_NOT_FOUND,
    /** Error connecting to package updating service. */
    PLAY_SERVICES_UPDATE_CONNECTION_FAILED,
    /** Error in package updating service. */
    PLAY_SERVICES_UPDATE_REMOTE_FAILURE,
    /** Timed out waiting for the Google Play services update to complete. */
    PLAY_SERVICES_UPDATE_TIMEOUT,
    /** Error starting the update of Google Play services. */
    PLAY_SERVICES_UPDATE_FAILED_TO_START,
    /** Failed to connect to the work account API. */
    FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API,
    /** Timed out enabling the work account authenticator. */
    ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT,
    /** Failed to remove the enroller account. */
    FAILED_TO_REMOVE_ENROLLER_ACCOUNT,
    /** Checkin took too long. */
    CHECKIN_TIMEOUT,
    /** Checkin completed but an Android Id could not be found. */
    CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND,
    /** A precondition was not met. */
    FAILED_PRECONDITION,
    /** Any exception. */
    EXCEPTION
  }

  /**
   * Called to report progress while the working environment is being prepared.
   *
   * @param percentComplete The estimated fraction completed.
   */
  public void onProgress(float percentComplete) {}

  /**
   * Called when the environment is ready to use.
   */
  public abstract void onReady();

  /**
   * Called when an error occurs during preparation of the environment.
   *
   * @param error The type of the error.
   */
  public abstract void onError(Error error);

  /**
   * Called when the operation fails because of an exception. By default this forwards to {@link #onError}.
   *
   * @param errorCode The code corresponding to the exception.
   * @param e         the exception that caused the failure.
   */
  public void onFailure(Error errorCode, Throwable e) {
    // Only the code is forwarded and the exception is dropped. As a result, onError also receives
    // failures that carried an exception, unless this method is overridden.
    onError(errorCode);
  }
}
