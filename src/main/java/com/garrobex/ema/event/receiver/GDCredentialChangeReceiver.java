/*
 * Filters GD credential-profile broadcasts down to the two import states, passes those to
 * JobDispatcher, and in the success callback may open the smart credential list. Other states are
 * logged and dropped before any dispatch. The callback reads the stored direct-boot management
 * type, and only outside the two AFW modes, and only if the result asks for it, is the activity
 * started with the import error code.
 */
package com.garrobex.ema.event.receiver;

import app.ServiceContainer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;
import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.entrust.SmartCredentialListActivity;
import com.garrobex.emalib.util.ErrorCode;
import com.solmetro.gd.pki.CredentialsProfile;

import dispatch.JobDispatcher;
import logging.ReportLogger;

/**
 * BroadcastReceiver listening to GD credentials events from GD SDK and dispatching them to Ema Service.
 */
public class GDCredentialChangeReceiver extends EmaBroadcastReceiver {

    /**
     * Lazily set by getInstance; the constructor is private, so that method is the only way to
     * obtain an instance.
     */
    private static GDCredentialChangeReceiver instance;
    private final ReportLogger logger;

    private GDCredentialChangeReceiver() {
        logger = ReportLogger.getInstance();
    }

    private void showCredentialsList(final Context context, final Bundle extras) {
        // Defaults to 0 when the result has no error extra, and that value is passed to the
        // activity unchanged.
        int importError = extras.getInt("credential_import_error_extra", 0);
        logger.log(ReportLogger.debugLevel, getClass(), "Show SmartCredentialListActivity. Error code: " + importError);
        // NEW_TASK is required because the context here is not an activity; CLEAR_TOP clears any
        // activities above an existing list activity in the task.
        context.startActivity(new Intent(context, SmartCredentialListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("credential_import_error_extra", importError));
    }

    public static GDCredentialChangeReceiver getInstance() {
        if (instance == null) {
            instance = new GDCredentialChangeReceiver();
        }
        return instance;
    }

    @Override
    protected boolean matchesAction(final Intent intent) {
        return "com.solmetro.gd.pki.CREDENTIAL_PROFILE_EVENT".equalsIgnoreCase(intent.getAction());
    }

    @Override
    public void onEventReceived(final Context context, final Intent intent) {

        final CredentialsProfile.State state = CredentialsProfile.getState(intent);
        //ignore all events from GD SDK apart default cert import request
        if (state == CredentialsProfile.State.GDCredentialsProfileStateImportDue ||
                state == CredentialsProfile.State.GDCredentialsProfileStateImportNow) {
            logger.log(ReportLogger.infoLevel, getClass(), "Handle GD SDK event:" + intent.getAction() + ". State:" + state);
        } else {
            logger.log(ReportLogger.infoLevel, getClass(), "Filtering GD SDK event:" + intent.getAction() + ". State:" + state);
            return;
        }

        JobDispatcher.getInstance().notifyCredentialProfileStateChange(context, intent, new ActionResultReceiver() {
            @Override
            protected void onSuccess(final Bundle resultData) {

                final String devMode = ServiceContainer.getInstance().getDb().getDirectBootManagementType();
                // Example: a type of "afw_full_control" counts as compatible and suppresses the
                // list; a null type matches neither and lets the list show if the result flag is
                // true.
                final boolean profileCompatible = "AFW_FULL_CONTROL".equalsIgnoreCase(devMode) ||
                        "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(devMode);

                if (!profileCompatible && resultData.getBoolean("show.smart.credentials.list.activity", false)) {
                    showCredentialsList(context, resultData);
                }
            }

            @Override
            protected void onError(final ErrorCode errorCode, final String message, final String[] formatArgs) {
                // getClass() here returns the anonymous callback class, so the log entry is tagged
                // with that class rather than this receiver.
                logger.log(ReportLogger.errorLevel, getClass(), "Failed to handle GD SDK event:" + intent.getAction() + ". State:" + state);
            }
        });
    }
}
