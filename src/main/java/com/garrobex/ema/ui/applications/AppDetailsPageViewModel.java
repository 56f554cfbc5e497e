/*
 * Loads the detail state for one application from the service and publishes it, with download and
 * install progress, through two LiveData streams. onServiceConnected triggers the first load, and
 * only after that load succeeds is an observer registered for hosted-app install events. Later
 * application or profile changes reload without registering again. Progress comes from the
 * facade's single current install info, which computeDownloadInfo filters to this applicationId.
 * The install, download, seen-status and review methods all read the loaded stateData, and some
 * edit it in place and repost it, so they expect a successful load first.
 */
package com.garrobex.ema.ui.applications;

import app.EmaServiceFacade;

import util.PlatformCompat;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.EMAServiceEventObserverReceiver;
import com.garrobex.ema.service.core.applications.ApplicationInstallInfo;
import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppData;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppDetailsPageStateData;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppDownloadingInfo;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.util.List;

import dialogs.AppInstaller;
import util.PlatformCompat;
import logging.ReportLogger;

/**
 * This is the view model for the application details page. It handles how to retrieve/change data,
 * and stores the data.
 */
public class AppDetailsPageViewModel extends BaseViewModel {
    /**
     * Compared case-insensitively with the install info's package name and sent to the service
     * under "APPLICATION_ID".
     */
    private final String applicationId;
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Null until the first successful load; replaced on each reload and edited in place by the
     * action methods.
     */
    private AppDetailsPageStateData stateData;
    private final MutableLiveData<AsyncResult<AppDetailsPageStateData>> stateLiveData;
    private EMAServiceEventObserverReceiver eventObserver;
    private final MutableLiveData<AppDownloadingInfo> downloadInfoLiveData;
    /**
     * Seen-status failures are only logged; the page state is not changed.
     */
    private final ActionResultReceiver seenReceiver = new ActionResultReceiver() {
        @Override
        protected void onSuccess(Bundle data) {
            // the status has been updated after application is seen, no need to refresh data here
            logger.log(ReportLogger.debugLevel, ApplicationDetailsPage.class, "The status has been updated after application is seen");
        }

        @Override
        protected void onError(ErrorCode errorCode, String mesage, String[] arguments) {
            logger.log(ReportLogger.errorLevel, ApplicationDetailsPage.class, "Updating application seen status with error " + mesage);
            //we do not need to notify user about the update failures
        }
    };
    /**
     * Shared by startInstall and requestDownload; success posts a fresh, empty AppDownloadingInfo,
     * replacing earlier progress, while an error is posted to stateLiveData instead.
     */
    private final ActionResultReceiver downloadReceiver = new ActionResultReceiver() {
        @Override
        protected void onSuccess(Bundle data) {
            logger.log(ReportLogger.debugLevel, ApplicationDetailsPage.class, "App is started to download");
            downloadInfoLiveData.postValue(new AppDownloadingInfo());
        }

        @Override
        protected void onError(ErrorCode errorCode, String mesage, String[] arguments) {
            logger.log(ReportLogger.errorLevel, ApplicationDetailsPage.class, "Cannot download application " + mesage);
            stateLiveData.postValue(new AsyncResult<>(errorCode, mesage));
        }
    };

    AppDetailsPageViewModel(Application app, String applicationId) {
        super(app);
        this.applicationId = applicationId;
        this.stateData = null;
        this.stateLiveData = new MutableLiveData<>();
        this.downloadInfoLiveData = new MutableLiveData<>();
        // Publishes a result wrapping null so observers receive a value before data arrives.
        stateLiveData.postValue(new AsyncResult<>(stateData));
    }
    
    private AppDownloadingInfo computeDownloadInfo(AppDownloadingInfo info) {
        ApplicationInstallInfo installInfo = EmaServiceFacade.getInstance().getApplicationInstallInfo();
        // If the facade reports another package, null is returned and the caller posts nothing;
        // for this package, INSTALL_IN_PROGRESS marks the info downloading with progress 100 and
        // COMPLETE clears both flags.
        if (installInfo != null && installInfo.packageName.equalsIgnoreCase(applicationId)) { // Ignore if the notification for another application
            // A new info is created only when none was posted yet; otherwise the current LiveData
            // value is changed in place.
            if (info == null) {
                info = new AppDownloadingInfo();
            }

            if (installInfo.getState() == ApplicationInstallInfo.State.COMPLETE) {
                info.setDownloading(false);
                info.setInstalling(false);
            } else if (installInfo.getState() == ApplicationInstallInfo.State.DOWNLOAD_IN_PROGRESS) {
                info.setDownloading(true);
                info.setProgress(installInfo.getTotalBytes());
            } else if (installInfo.getState() == ApplicationInstallInfo.State.INSTALL_IN_PROGRESS) {
                info.setDownloading(true); // Download finished, we are installing
                info.setProgress(100);
            } else {
                return info; // We do not notify UI about another info change
            }
            return info;
        }
        return null; // Do not notify UI about other application download
    }

    private void setUpEventObserver() {
        // The handler uses the main looper, so callbacks run on the main thread; only
        // HOSTED_APP_INSTALL events are requested.
        eventObserver = new EMAServiceEventObserverReceiver(
                new Handler(Looper.getMainLooper()),
                new EMAServiceEventObserverReceiver.EventType[]{EMAServiceEventObserverReceiver.EventType.HOSTED_APP_INSTALL}
        ) {
            @Override
            protected void onHostedAppInstalled(String packageName) {
                // The packageName argument is not used; filtering relies on the facade's current
                // install info inside computeDownloadInfo.
                AppDownloadingInfo info = computeDownloadInfo(downloadInfoLiveData.getValue());
                if (info != null) { // Update info only when we need to notify UI
                    downloadInfoLiveData.postValue(info);
                }
            }
        };
        EmaServiceFacade.getInstance().registerEventObserver(eventObserver);
    }

    private void loadData(boolean shouldSetUpObserver) {
        logger.log(ReportLogger.debugLevel, AppDetailsPageViewModel.class, "Requesting data from service...");
        try {
            Bundle bundle = new Bundle(); // Pack applicationId to the bundle and pass it to the service
            bundle.putString("APPLICATION_ID", applicationId);

            // The request is keyed by the state key's value, while the reply parcelable is read
            // under the key's name.
            serviceFacade.dispatch(StateKey.APP_DETAILS_PAGE_STATE.getValue(), bundle, new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle data) {
                    logger.log(ReportLogger.debugLevel, getClass(), "Data is loaded, notify activity");
                    // TIRAMISU and later use the typed getParcelable; older versions go through
                    // the PlatformCompat helper.
                    stateData = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                            data.getParcelable(StateKey.APP_DETAILS_PAGE_STATE.name(), AppDetailsPageStateData.class)
                            : (AppDetailsPageStateData) PlatformCompat.
                            getParcelable(data, StateKey.APP_DETAILS_PAGE_STATE.name());
                    stateLiveData.postValue(new AsyncResult<>(stateData));

                    if (shouldSetUpObserver) { // We should wait for data to be loaded before setting up the event observer
                        setUpEventObserver();
                    }
                    AppDownloadingInfo info = computeDownloadInfo(downloadInfoLiveData.getValue()); // We may need to restore the download info on Activity restart
                    if (info != null) {
                        downloadInfoLiveData.postValue(info); // Force update UI
                    }
                }

                @Override
                protected void onError(ErrorCode errorCode, String mesage, String[] arguments) {
                    // Print error to logcat and notify activity
                    logger.log(ReportLogger.errorLevel, getClass(), "Data requesting fails");
                    stateLiveData.postValue(new AsyncResult<>(errorCode, mesage));
                }
            });
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, ApplicationDetailsPage.class, "Service interface fails to bind");
            // A bind failure is reported as ERROR_UNEXPECTED_INTERNAL, so observers see it like
            // any other load error.
            stateLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, "Cannot bind to service"));
        }
    }

    @Override
    protected List<String> getUnmanageActions() {
        // Appends two actions to the list the superclass provides and returns that same list.
        List<String> list = super.getUnmanageActions();
        list.add("ACTION.APPLICATIONS_CHANGED");
        list.add("ACTION.PROFILES_CHANGED");
        return list;
    }

    @Override
    public boolean onApplicationsChanged() {
        // Both onApplicationsChanged and onProfilesChanged start a load, without the observer, and report true
        // immediately.
        loadData(false);
        return true;
    }

    @Override
    public boolean onProfilesChanged() {
        loadData(false);
        return true;
    }

    void requestInstall() {
        // Reads package name and title from the loaded appData, so stateData must already be
        // loaded.
        AppInstaller.openMarket(getApplication(), stateData.appData.getPackageName(), stateData.appData.getTitle());
    }

    void startInstall() {
        // INSTALLING is shown before the service call; the outcome then arrives through
        // downloadReceiver.
        stateData.appData.setState(AppData.AppState.INSTALLING);
        stateLiveData.postValue(new AsyncResult<>(stateData));
        try {
            serviceFacade.checkLicense(applicationId, downloadReceiver);
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, ApplicationDetailsPage.class, "Service interface fails to bind");
            stateLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, "Cannot bind to service"));
        }
    }

    LiveData<AsyncResult<AppDetailsPageStateData>> getStateLiveData() {
        return stateLiveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        EmaServiceFacade.getInstance().unregisterEventObserver(eventObserver);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The only path that registers the event observer.
        loadData(true);
    }

    LiveData<AppDownloadingInfo> getDownloadInfo() {
        return downloadInfoLiveData;
    }

    void requestDownload() {
        // Same flow as startInstall; only the state shown differs, DOWNLOADING.
        stateData.appData.setState(AppData.AppState.DOWNLOADING);
        stateLiveData.postValue(new AsyncResult<>(stateData));
        try {
            serviceFacade.checkLicense(applicationId, downloadReceiver);
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, ApplicationDetailsPage.class, "Service interface fails to bind");
            stateLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, "Cannot bind to service"));
        }
    }

    /**
     * Updates the seen status for a catalog application. The status may have
     * changed due to the viewing of the product details page.
     */
    void updateSeenStatus() {
        // The service is called only for selected apps; for others nothing is sent.
        if (this.stateData.appData.isSelected()) {
            try {
                serviceFacade.verifyCode(applicationId, seenReceiver);
            } catch (RemoteException e) {
                logger.log(ReportLogger.errorLevel, ApplicationDetailsPage.class, "Service interface fails to bind");
                stateLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, "Cannot bind to service"));
            }
        }
    }

    void applyOwnerReview(Intent data) {
        // Reads the "OwnerReview" parcelable from the result intent and copies only its rating
        // into reviewData before reposting.
        ApplicationReviewDTO ownerReviewDTO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? data.getParcelableExtra("OwnerReview", ApplicationReviewDTO.class)
                : (ApplicationReviewDTO) PlatformCompat.getParcelableExtra(data, "OwnerReview");
        stateData.reviewData.setRating(ownerReviewDTO.getRating());
        stateLiveData.postValue(new AsyncResult<>(stateData));
    }
}
