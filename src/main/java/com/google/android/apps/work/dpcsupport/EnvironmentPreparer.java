package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;

/**
 * Brings the device to a state where a work account can be added: Play Store, then Play Services
 * at the wanted versions, then the work account authenticator enabled. Each step runs after the
 * previous one reported ready; the first error is the one reported.
 */
class EnvironmentPreparer {
    private final Context context;
    private final ComponentName adminComponent;
    private final Handler handler;
    private final int playServicesVersion;
    private WorkingEnvironmentCallback callback;
    private WorkingEnvironmentOptions options;

    EnvironmentPreparer(Context context, ComponentName adminComponent, Handler handler,
            int playServicesVersion) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.handler = handler;
        this.playServicesVersion = playServicesVersion;
    }

    void prepare(WorkingEnvironmentCallback callback, WorkingEnvironmentOptions options) {
        this.callback = callback;
        this.options = options;
        ensurePlayStore();
    }

    private void ensurePlayStore() {
        PackageVersionUtils versionUtils = new PackageVersionUtils(context);
        if (!versionUtils.isPlayStoreInstalled()) {
            callback.onError(WorkingEnvironmentCallback.Error.PLAY_STORE_NOT_FOUND);
            return;
        }
        if (versionUtils.isPlayStoreAtPreferredVersion(options.playStoreVersion)) {
            ensurePlayServices();
            return;
        }
        if (!options.allowPlayStoreUpdate) {
            callback.onError(WorkingEnvironmentCallback.Error.PLAY_STORE_OUTDATED);
            return;
        }
        Log.i("dpcsupport", "Updating Play Store.");
        new PlayStoreDownloader(context, handler).startDownload(
                new PlayStoreDownloader.DownloadCompleteListener() {
                    @Override
                    public void onSuccess(InputStream downloadStream) {
                        new PlayStoreInstaller(context, adminComponent, handler).startInstall(
                                downloadStream, stepCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        ensurePlayServices();
                                    }
                                }));
                    }

                    @Override
                    public void onFailure(WorkingEnvironmentCallback.Error error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onProgress(float progress) {
                        callback.onProgress(progress);
                    }
                });
    }

    private void ensurePlayServices() {
        PackageVersionUtils versionUtils = new PackageVersionUtils(context);
        if (!versionUtils.isPlayServicesInstalled()) {
            callback.onError(WorkingEnvironmentCallback.Error.PLAY_SERVICES_NOT_FOUND);
            return;
        }
        if (versionUtils.isPlayServicesAtPreferredVersion(playServicesVersion,
                options.playServicesVersion)) {
            ensureAuthenticator();
            return;
        }
        if (!options.allowPlayServicesUpdate) {
            callback.onError(WorkingEnvironmentCallback.Error.PLAY_SERVICES_OUTDATED);
            return;
        }
        Log.i("dpcsupport", "Updating Play Services.");
        new PackageUpdateScheduler(context, handler).start(stepCallback(new Runnable() {
            @Override
            public void run() {
                ensureAuthenticator();
            }
        }), "com.google.android.gms", options);
    }

    private void ensureAuthenticator() {
        WorkingEnvironmentCallback.Error error = new WorkAccountAuthenticatorEnabler(context,
                adminComponent, new DevicePolicyManagerHelper(context),
                new WorkAccountApiHelper(context)).enable();
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onReady();
        }
    }

    /**
     * Passes errors and progress of one step through, and runs the next step when it is ready.
     */
    private WorkingEnvironmentCallback stepCallback(final Runnable next) {
        return new WorkingEnvironmentCallback() {
            @Override
            public void onReady() {
                next.run();
            }

            @Override
            public void onError(Error error) {
                callback.onError(error);
            }

            @Override
            public void onFailure(Error errorCode, Throwable e) {
                callback.onFailure(errorCode, e);
            }

            @Override
            public void onProgress(float percentComplete) {
                callback.onProgress(percentComplete);
            }
        };
    }
}
