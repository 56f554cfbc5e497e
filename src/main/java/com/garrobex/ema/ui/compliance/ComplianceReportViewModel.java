/*
 * Loads the compliance report through the service facade and exposes it as LiveData. A load runs
 * when the service connects and again on each compliance callback, and each load posts either the
 * parcelled report or an error result. The view model also adds a compliance action string to the
 * list of actions inherited from the base view model.
 */
package com.garrobex.ema.ui.compliance;

import util.PlatformCompat;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.NavigationBarViewModel;
import com.garrobex.ema.uiservicecontract.ComplianceReport;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.util.List;

public final class ComplianceReportViewModel extends NavigationBarViewModel {
    private final MutableLiveData<AsyncResult<ComplianceReport>> reportResult;

    public ComplianceReportViewModel(Application application) {
        super(application);
        reportResult = new MutableLiveData<>();
    }

    private void loadReport() {
        try {
            serviceFacade.fetchData(StateKey.COMPLIANCE_REPORT.getValue(), new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle data) {
                    // API 33 added the class-checked getParcelable overload; older releases go
                    // through PlatformCompat, and the result is cast to ComplianceReport.
                    ComplianceReport report = (ComplianceReport) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? data.getParcelable(StateKey.COMPLIANCE_REPORT.name(), ComplianceReport.class)
                            : PlatformCompat.getParcelable(data, StateKey.COMPLIANCE_REPORT.name()));
                    // postValue is used because the callback is not guaranteed to run on the main
                    // thread; observers receive the report on it.
                    reportResult.postValue(new AsyncResult<>(report));
                }

                @Override
                protected void onError(ErrorCode code,
                                       String errorMessage, String[] extra) {
                    reportResult.postValue(new AsyncResult<>(code, errorMessage));
                }

            });
        } catch (RemoteException | NullPointerException re) {
            // Dispatch failures, including a NullPointerException, become an internal-error
            // result, so the observing activity still dismisses its loading dialog.
            reportResult.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, re.getMessage()));
        }
    }

    @Override
    protected List<String> getUnmanageActions() {
        // Appends the compliance action to the base class's list and returns that same list.
        List<String> actions = super.getUnmanageActions();
        actions.add("ACTION.COMPLIANCE");
        return actions;
    }

    public LiveData<AsyncResult<ComplianceReport>> getReportResult() {
        return reportResult;
    }

    @Override
    public boolean onCompliance() {
        // Each compliance callback triggers a fresh fetch, replacing the report shown on screen.
        loadReport();
        return true;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        loadReport();
    }
}
