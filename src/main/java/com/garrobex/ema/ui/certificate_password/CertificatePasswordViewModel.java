/*
 * Holds the certificate list for the password screen and uses the service facade to load it and to
 * verify passwords. The list is fetched once the service connects; installCertificates sends the
 * current list, carrying the passwords the adapter wrote into it, and the list the service returns
 * replaces the LiveData value. passwordsValid is derived from that same LiveData, so each new
 * result, success or error, recomputes whether every certificate is valid. Results are set with
 * postValue from the service callbacks, so observers get them on the main thread.
 */
package com.garrobex.ema.ui.certificate_password;

import util.PlatformCompat;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.ema.uiservicecontract.CertificateWithPasswordStateDate;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;
import com.garrobex.emalib.util.StateKey;

import java.util.ArrayList;

public class CertificatePasswordViewModel extends BaseViewModel {
    private final MutableLiveData<AsyncResult<ArrayList<CertificateWithPasswordStateDate>>> certificatesResult;
    private final LiveData<Boolean> passwordsValid;
    /**
     * Last list sent for verification, used as the fallback by installCertificates when the
     * current value is missing or has no data.
     */
    private ArrayList<CertificateWithPasswordStateDate> sentCertificates;

    public CertificatePasswordViewModel(Application application) {
        super(application);
        certificatesResult = new MutableLiveData<>();
        // Transformations.map recomputes only while passwordsValid has an active observer, using
        // the latest certificatesResult value.
        passwordsValid = Transformations.map(certificatesResult, (result) -> isAllValid(result));
    }

    private void loadCertificates() {
        try {
            // The request uses the StateKey's value, while the reply bundle is read under the enum
            // constant's name.
            serviceFacade.fetchData(StateKey.CERTIFICATE_WITH_PASSWORD.getValue(), new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle data) {
                    // API 33 added the class-checked getParcelableArrayList overload; older
                    // releases go through PlatformCompat.
                    ArrayList<CertificateWithPasswordStateDate> certificateWithPassword =
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                    ? data.getParcelableArrayList(StateKey.CERTIFICATE_WITH_PASSWORD.name(), CertificateWithPasswordStateDate.class)
                                    : PlatformCompat.getParcelableArrayList(data, StateKey.CERTIFICATE_WITH_PASSWORD.name());
                    certificatesResult.postValue(new AsyncResult<>(certificateWithPassword));
                }

                @Override
                protected void onError(ErrorCode code,
                                       String errorMessage, String[] extra) {
                    certificatesResult.postValue(new AsyncResult<>(code, errorMessage));
                }
            });
        } catch (RemoteException | NullPointerException re) {
            // Exceptions raised while dispatching the request become an internal-error result
            // instead of propagating to the caller.
            certificatesResult.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, re.getMessage()));
        }
    }

    private Boolean isAllValid(AsyncResult<ArrayList<CertificateWithPasswordStateDate>> result) {
        // Example: a successful result with two certificates, one VALID and one ERROR, returns
        // FALSE at the loop; an absent or empty list returns FALSE here, so zero certificates
        // never count as all valid.
        if (result == null || !result.isSuccess() || result.getData() == null || result.getData().size() <= 0) {
            return Boolean.FALSE;
        }
        for (CertificateWithPasswordStateDate cert : result.getData()) {
            if (cert.getVerificationState() != CertificateWithPasswordStateDate.VerificationState.VALID) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    public void installCertificates() {
        AsyncResult<ArrayList<CertificateWithPasswordStateDate>> result = certificatesResult.getValue();
        ArrayList<CertificateWithPasswordStateDate> certificates =
                result != null && result.getData() != null ? result.getData() : sentCertificates;
        if (certificates == null || certificates.size() <= 0) {
            // Nothing to verify, so no request is made and no LiveData value changes.
            return;
        }
        sentCertificates = certificates;
        for (CertificateWithPasswordStateDate cert : certificates) {
            // A certificate whose field was never edited has no password, so it gets an empty
            // SecureCharValue and every element carries one before the list is parcelled.
            if (cert.getPassword() == null) {
                cert.setPassword(new SecureCharValue(""));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(StateKey.CERTIFICATE_WITH_PASSWORD.name(), certificates);
        try {
            serviceFacade.verifyCertPassword(bundle, new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle data) {
                    ArrayList<CertificateWithPasswordStateDate> certificateWithPassword =
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                    ? data.getParcelableArrayList(StateKey.CERTIFICATE_WITH_PASSWORD.name(), CertificateWithPasswordStateDate.class)
                                    : PlatformCompat.getParcelableArrayList(data, StateKey.CERTIFICATE_WITH_PASSWORD.name());
                    // The returned list carries the new verification states; posting it redraws
                    // the rows and re-evaluates passwordsValid.
                    certificatesResult.postValue(new AsyncResult<>(certificateWithPassword));
                }

                @Override
                protected void onError(ErrorCode code,
                                       String errorMessage, String[] extra) {
                    certificatesResult.postValue(new AsyncResult<>(code, errorMessage));
                }
            });
        } catch (RemoteException re) {
            certificatesResult.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, re.getMessage()));
        }
    }


    public LiveData<AsyncResult<ArrayList<CertificateWithPasswordStateDate>>> getCertificates() {
        return certificatesResult;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Loading waits for the service connection because both requests go through serviceFacade.
        loadCertificates();
    }

    public LiveData<Boolean> getPasswordsValid() {
        return passwordsValid;
    }
}
