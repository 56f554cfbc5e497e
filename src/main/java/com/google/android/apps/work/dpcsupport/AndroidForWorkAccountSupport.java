package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Library class to help provision Android for Work accounts onto devices.
 *
 * <pre>
 * To use:
 * 1: Create an {@link AndroidForWorkAccountSupport} object.
 * 2: Prepare the device for adding an account using {@link #ensureWorkingEnvironment(WorkingEnvironmentOptions, WorkingEnvironmentCallback)}. If it
 *    fails, handle the reported error.
 * 3: Call {@link #addAccount(String, WorkAccountAddedCallback)} to add an account.
 * 4: If adding the account fails, handle the reported error. If it succeeds, the added account is passed to the callback.
 * </pre>
 */
public class AndroidForWorkAccountSupport {
  private final Context context;
  private final ComponentName componentName;
  private final int playServicesVersion;

  /**
   * Creates an {@link AndroidForWorkAccountSupport} object.
   * 
   * @param context the current {@link Context}.
   * @param dpcComponentName the device policy controller component.
   */
  public AndroidForWorkAccountSupport(Context context, ComponentName dpcComponentName) {
    this(context, dpcComponentName, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
  }

  /**
   * Creates an {@link AndroidForWorkAccountSupport} object.
   * 
   * @param context the current {@link Context}.
   * @param dpcComponentName the device policy controller component.
   * @param playServicesVersion the version of Play services passed on to the account operations.
   */
  public AndroidForWorkAccountSupport(Context context, ComponentName dpcComponentName,
      int playServicesVersion) {
    // Keeps the application context rather than the caller's, because the worker threads below can
    // outlive the caller's Activity.
    this.context = context.getApplicationContext();
    this.componentName = dpcComponentName;
    this.playServicesVersion = playServicesVersion;
    Log.i("dpcsupport", "Version: 20230418");
  }

  private void checkPlayServicesVersion() {
    // Checks only the client library constant this app was built with. It does not check the Play
    // services installed on the device or the version passed to the constructor.
    if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
      throw new RuntimeException("Please update Google Play Services client library to 11.4.0");
    }
  }

  private void addAccountOnThread(final String optionalEmail,
      final WorkAccountAddedCallback callback, final Handler handler) {
    // Every call starts its own worker thread. The caller's callback is never invoked on it
    // directly.
    final HandlerThread thread = new HandlerThread("addAndroidForWorkAccount-Handler");
    // An exception that escapes provisioning on the worker is reported as EXCEPTION_ADDING_ACCOUNT
    // through the caller's handler, not thrown to the caller.
    thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, final Throwable e) {
        Log.e("dpcsupport", "Failed to add account. ", e);
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onFailure(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT, e);
          }
        });
      }
    });
    // Reposts every result onto the caller's handler, so the supplied callback always runs on the
    // main looper and never on the worker thread.
    final WorkAccountAddedCallback threadCallback = new WorkAccountAddedCallback() {
      @Override
      public void onSuccess(final Account account, final String reviverAccountSha256Digest) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onSuccess(account, reviverAccountSha256Digest);
          }
        });
        thread.quit();
      }

      @Override
      public void onFailure(final Error error, final Throwable throwable) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onFailure(error, throwable);
          }
        });
        thread.quit();
      }

      @Override
      public void onError(final Error error) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onError(error);
          }
        });
        thread.quit();
      }
    };
    // The thread must be started first, because getLooper blocks until the started thread has
    // prepared its looper.
    thread.start();
    Handler threadHandler = new Handler(thread.getLooper());
    threadHandler.post(new Runnable() {
      @Override
      public void run() {
        // The provisioner is built and run on the worker thread, so its blocking work stays off
        // the main looper.
        new WorkAccountProvisioner(context, componentName).addAccount(optionalEmail,
            playServicesVersion, threadCallback);
      }
    });
  }

  private void removeAllAccountsOnThread(final WorkAccountsRemovedCallback callback,
      final Handler handler) {
    final HandlerThread thread = new HandlerThread("removeAllAndroidForWorkAccounts-Handler");
    // An escaped exception becomes EXCEPTION_REMOVING_ACCOUNT on the caller's handler.
    thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, final Throwable e) {
        Log.e("dpcsupport", "Failed to remove accounts. ", e);
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onFailure(WorkAccountsRemovedCallback.Error.EXCEPTION_REMOVING_ACCOUNT, e);
          }
        });
      }
    });
    final WorkAccountsRemovedCallback threadCallback = new WorkAccountsRemovedCallback() {
      @Override
      public void onSuccess() {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onSuccess();
          }
        });
        thread.quit();
      }

      @Override
      public void onFailure(final Error error, final Throwable throwable) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onFailure(error, throwable);
          }
        });
        thread.quit();
      }

      @Override
      public void onError(final Error error) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onError(error);
          }
        });
        thread.quit();
      }
    };
    thread.start();
    Handler threadHandler = new Handler(thread.getLooper());
    threadHandler.post(new Runnable() {
      @Override
      public void run() {
        new WorkAccountRemover(context).removeWorkAccounts(playServicesVersion, threadCallback);
      }
    });
  }

  private void ensureWorkingEnvironmentOnThread(final WorkingEnvironmentOptions options,
      final WorkingEnvironmentCallback callback, final Handler handler) {
    // Checked before any thread exists, so null options throw synchronously to the caller instead
    // of arriving through the callback.
    if (options == null) {
      throw new IllegalArgumentException("WorkingEnvironmentOptions should not be null");
    }
    HandlerThread thread = new HandlerThread("ensureWorkingEnvironment-Handler");
    // An escaped exception becomes Error.EXCEPTION on the caller's handler.
    thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, final Throwable e) {
        Log.e("dpcsupport", "Failed to ensure working environment. ", e);
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onFailure(WorkingEnvironmentCallback.Error.EXCEPTION, e);
          }
        });
      }
    });
    final WorkingEnvironmentCallback threadCallback = new WorkingEnvironmentCallback() {
      @Override
      public void onReady() {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onReady();
          }
        });
      }

      @Override
      public void onFailure(final Error error, final Throwable throwable) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onFailure(error, throwable);
          }
        });
      }

      @Override
      public void onError(final Error error) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onError(error);
          }
        });
      }

      // Progress may be reported many times, and each report is reposted in order onto the
      // caller's handler.
      @Override
      public void onProgress(final float progress) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onProgress(progress);
          }
        });
      }
    };
    thread.start();
    // This handler is passed to the preparer so that its follow-up steps run on the same worker
    // thread.
    final Handler threadHandler = new Handler(thread.getLooper());
    threadHandler.post(new Runnable() {
      @Override
      public void run() {
        new EnvironmentPreparer(context, componentName, threadHandler, playServicesVersion).prepare(
            threadCallback, options);
      }
    });
  }

  /**
   * Makes sure the current environment is ready to add an Android for Work account. This method asynchronously checks the status of the environment and fixes
   * it if necessary given the specified options. This method should be called before adding an account using
   * {@link #addAccount(String, WorkAccountAddedCallback)}.
   * 
   * @param options options that specify what fixes to attempt on the current environment.
   * @param callback A callback that will be called once when this method finishes its execution. The callback may be called multiple times to report the
   *        progress of some of the lengthy operations.
   */
  public void ensureWorkingEnvironment(final WorkingEnvironmentOptions options,
      final WorkingEnvironmentCallback callback) {
    // Results are delivered on the main looper whatever thread this is called from.
    ensureWorkingEnvironmentOnThread(options, callback, new Handler(Looper.getMainLooper()));
  }

  /**
   * Equivalent to {@link #ensureWorkingEnvironment(WorkingEnvironmentOptions, WorkingEnvironmentCallback)} with default options.
   */
  public void ensureWorkingEnvironmentWithDefaults(final WorkingEnvironmentCallback callback) {
    ensureWorkingEnvironment(new WorkingEnvironmentOptions.Builder().build(), callback);
  }

  /**
   * Adds an account to the device.
   * 
   * @param optionalEmail an email address associated with the account to be added, may be null.
   * @param callback A callback that will be called once when this method finishes its execution.
   */
  public void addAccount(final String optionalEmail, final WorkAccountAddedCallback callback) {
    // Throws synchronously before a worker is started. ensureWorkingEnvironment performs no such
    // check.
    checkPlayServicesVersion();
    addAccountOnThread(optionalEmail, callback, new Handler(Looper.getMainLooper()));
  }

  /**
   * Removes the work accounts from the device.
   * 
   * @param callback A callback that will be called once when this method finishes its execution.
   */
  public void removeAllAccounts(final WorkAccountsRemovedCallback callback) {
    checkPlayServicesVersion();
    removeAllAccountsOnThread(callback, new Handler(Looper.getMainLooper()));
  }
}
