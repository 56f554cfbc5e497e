package com.garrobex.ema.ui.applications;

import app.EmaServiceFacade;
import app.ServiceContainer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.ema.service.EMAServiceEventObserverReceiver;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.core.applications.ApplicationInstallInfo;
import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.emalib.util.ApplicationPendingAction;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mobilefusion.client.R;

import java.util.Observer;

import logging.ReportLogger;
import dialogs.DialogHelper;

/**
 * This class creates new dialog that can be replaced at any time.
 * It uses internal field <code>progressDialog</code> to track dialog state during application lifetime.
 *
 */
class ApplicationInstallProgress extends EMAServiceEventObserverReceiver {

    private final ReportLogger logger = ReportLogger.getInstance();

    private final Activity activity;

    private final Observer observer;

    private String applicationName;

    private final IEMAService service;

    private final AlertDialog progressDialog;

    private String applicationId;

    private boolean downloading;

    /**
     * This package private constructor creates initialized instance.
     *
     * @param activity application installation UI
     * @param observer observer instance for managing events source
     * @param service  service instance proxy for delegating actions to server
     */
    ApplicationInstallProgress(Activity activity, final Observer observer, final IEMAService service) {
        super(new Handler(Looper.getMainLooper()),
                new EMAServiceEventObserverReceiver.EventType[]{EMAServiceEventObserverReceiver.EventType.HOSTED_APP_INSTALL});

        if (activity == null || service == null) {
            throw new IllegalArgumentException("Invalid init parameters in ApplicationInstallProgress constructor");
        }

        this.activity = activity;
        this.observer = observer;
        this.service = service;

        progressDialog = DialogHelper.createProgressDialog(activity, R.string.downloading_wait_dialog_text, false, false).create();
    }

    /**
     * This method dismisses current dialog window and depending on argument "result" either notifies
     * the observer about the installed application or displays an error dialog
     */
    private void onInstallFinished(final boolean result, ErrorCode errorCode) {
        dismissDialog();

        if (result) {
            if (observer != null) {
                observer.update(null, ServiceContainer.getInstance().getPlatformManager().getApplicationManager()
                        .getAppInfo(applicationId, false));
            }
        } else {
            int errorMessageId = R.string.error_cannot_install_application;

            if (errorCode == ErrorCode.ERROR_NETWORK_DISCONNECTED) {
                errorMessageId = R.string.error_enable_your_network_connection;
            } else if (errorCode == ErrorCode.ERROR_NETWORK_GENERAL) {
                errorMessageId = R.string.error_app_download_will_resume;
            }

            MessageDialogs.showMessage(activity, activity.getString(errorMessageId));
        }

        applicationId = null;
    }

    private ApplicationInstallInfo findInstallInfo() {
        ApplicationInstallInfo installInfo = EmaServiceFacade.getInstance().getApplicationInstallInfo();

        if (installInfo !=null && installInfo.packageName.equalsIgnoreCase(applicationId)) {
            return installInfo;
        }

        return null;
    }

    /**
     * This method returns flag that indicates what kind of progress dialog is running.
     *
     * @return true if application downloading is in process and false if application installation is in process
     */
    public boolean isDownloading() {
        return downloading;
    }

    /**
     * This method returns name of application that is being installed
     *
     * @return String that represents name of application
     */
    public final String getApplicationName() {
        return applicationName;
    }

    /**
     * This method returns id of application that is being installed
     *
     * @return String that represents id of application
     */
    public final String getApplicationId() {
        return applicationId;
    }

    /**
     * This package private method changes dialog content and updates UI and performs installation request.
     *
     * @param applicationId    application id that must be unique
     * @param downloadFlag     flag that indicate application download dialog
     * @param cancelable       flag that indicate that this dialog can be cancelled by user interaction
     * @param applicationName  this parameter can be used to update dialog content
     */
    void startInstall(final String applicationId, final boolean downloadFlag, final boolean cancelable, final String applicationName) {
        if (progressDialog.isShowing()) {
            logger.log(ReportLogger.infoLevel, getClass(), "Attempt to install application " + applicationId);
            logger.log(ReportLogger.infoLevel, getClass(), "Installation dialog is currently active for application " + this.applicationId);
            return;
        }

        this.applicationId = applicationId;
        downloading = downloadFlag;
        this.applicationName = applicationName;
        boolean checkLicense = false;
        if (downloadFlag) {
            ApplicationInstallInfo installInfo = findInstallInfo();
            if ((installInfo != null) && (installInfo.getState() != ApplicationInstallInfo.State.COMPLETE)) {
                checkLicense = true;
            }

            progressDialog.setCancelable(cancelable);
            StringBuilder sb = new StringBuilder(activity.getString(R.string.downloading_wait_dialog_title));
            if (applicationName != null) {
                sb.append(" ").append(applicationName);
            }
            progressDialog.setTitle(sb.toString());

            progressDialog.setMessage(activity.getString(R.string.downloading_wait_dialog_text));
        } else {
            progressDialog.setCancelable(false);
            StringBuilder sb = new StringBuilder(activity.getString(R.string.installing_wait_dialog_title));
            if (applicationName != null) {
                sb.append(" ").append(applicationName);
            }
            progressDialog.setTitle(sb.toString());

            progressDialog.setMessage(activity.getString(R.string.installing_wait_dialog_text));
        }

        progressDialog.show();

        if (cancelable || checkLicense || TextUtils.isEmpty(this.applicationId)) {
            if (downloadFlag) {
                progressDialog.setCancelable(true);
            }

            return;
        }

        try {
            service.checkLicense(this.applicationId, new ActionResultReceiver() {

                @Override
                protected void onSuccess(final Bundle data) {
                    if (!downloadFlag) {
                        onInstallFinished(true, ErrorCode.UNKNOWN_ERROR);
                    } else {
                        progressDialog.setCancelable(true);
                    }
                }

                @Override
                protected void onError(final ErrorCode errorCode, final String description, final String[] fields) {
                    progressDialog.setCancelable(true);
                    ReportLogger.getInstance().log(ReportLogger.errorLevel, ApplicationInstallProgress.class,
                            "Cannot start application installation for " + ApplicationInstallProgress.this.applicationId + " : "
                            + "error code is: " + errorCode.getValue() + ", error description is: " + description);
                    onInstallFinished(false, errorCode);
                }
            });
        } catch (RemoteException | NullPointerException e) {
            progressDialog.setCancelable(true);
            logger.log(ReportLogger.errorLevel, getClass(), "Cannot start application installation for " + this.applicationId +
                    " with error " + e.getMessage());
            onInstallFinished(false, ErrorCode.ERROR_INTERNAL);
        }
    }

    @Override
    protected void onHostedAppInstalled(final String status) {
        if (!TextUtils.isEmpty(applicationId) && applicationId.equalsIgnoreCase(status)) {
            ApplicationInstallInfo installInfo = findInstallInfo();
            ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
            boolean result = false;
            if (installInfo != null) {
                if (installInfo.getState() != ApplicationInstallInfo.State.COMPLETE) {
                    return;
                }

                result = (installInfo.getDownloadedBytes() == 0);
                errorCode = installInfo.getError();
            } else {
                ApplicationProfile appProfile = (ApplicationProfile)
                    ServiceContainer.getInstance().getDb().getProfile(applicationId, DbEnum.APP);

                if (appProfile == null || appProfile.getPendingAction() == ApplicationPendingAction.PENDING_DELETE) {
                    ReportLogger.getInstance().log(ReportLogger.infoLevel, getClass(), "Hosted application " + applicationId + " was deleted on server");
                } else {
                    return;
                }
            }

            onInstallFinished(result, errorCode);
        }
    }

    void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }
}
