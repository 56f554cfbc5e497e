/*
 * Holds the smart credential list and import-result streams and issues load, deactivate and import
 * requests to the service. Every outcome except import success is posted to the credential stream
 * as data or an error code. The loading flag is set when a request starts and cleared on its
 * terminal callback. Deactivation and import success chain into loadCredentials, so the flag stays
 * set until that fetch finishes.
 */
package com.garrobex.ema.ui.entrust;

import util.PlatformCompat;

import dispatch.JobDispatcher;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.NavigationBarViewModel;
import com.garrobex.ema.uiservicecontract.SmartCredentialData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.util.List;

public class SmartCredentialsListViewModel extends NavigationBarViewModel {

  private final MutableLiveData<AsyncResult<List<SmartCredentialData>>> credentials =
      new MutableLiveData<>();
  private final MutableLiveData<AsyncResult<Void>> importResult = new MutableLiveData<>();
  /**
   * Read by the activity to decide whether to keep its progress dialog. It is a plain field with
   * no synchronization.
   */
  private boolean loading;

  public SmartCredentialsListViewModel(Application application) {
    super(application);
  }

  public void deactivateCredential(String credentialName) {
    this.loading = true;
    try {
      // On success no list is posted directly; the list comes from the chained reload.
      serviceFacade.deactivateSmartCredential(
          credentialName,
          new ActionResultReceiver() {
            @Override
            protected void onSuccess(Bundle data) {
              loadCredentials();
            }

            @Override
            protected void onError(ErrorCode errorCode, String errorMessage, String[] arguments) {
              loading = false;
              credentials.postValue(new AsyncResult<>(errorCode, errorMessage));
            }
          });
    } catch (RemoteException | NullPointerException e) {
      loading = false;
      credentials.postValue(
          new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
    }
  }

  public void loadCredentials() {
    this.loading = true;
    try {
      serviceFacade.fetchData(StateKey.SMART_CREDENTIALS.getValue(), new ActionResultReceiver() {
        @Override
        protected void onSuccess(Bundle data) {
          loading = false;
          // From API 33 the typed getParcelableArrayList overload is used; older versions go
          // through PlatformCompat.
          AsyncResult<List<SmartCredentialData>> result = new AsyncResult<>((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                  data.getParcelableArrayList(StateKey.SMART_CREDENTIALS.name(), SmartCredentialData.class) :
                  PlatformCompat.getParcelableArrayList(data,StateKey.SMART_CREDENTIALS.name()));
          // postValue may be called from any thread and hands the value to observers on the main
          // thread.
          credentials.postValue(result);
        }

        @Override
        protected void onError(ErrorCode errorCode, String errorMessage, String[] arguments) {
          loading = false;
          credentials.postValue(new AsyncResult<>(errorCode, errorMessage));
        }
      });
    } catch (RemoteException | NullPointerException e) {
      loading = false;
      credentials.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
    }
  }

  public boolean isLoading() {
    return loading;
  }

  @Override
  protected void onServiceConnected() {
    super.onServiceConnected();
    // The first load happens once the service connects, which is why the activity may show its
    // loading dialog before any data arrives.
    loadCredentials();
  }


  /**
   * Unlike the other requests there is no try block here; errors come back only through onError.
   */
  public void importCredential(String groupName, String credentialName, String credentialId) {
    loading = true;
    JobDispatcher.getInstance().importSmartCredentialCerts(
        getApplication(),
        groupName,
        credentialName,
        credentialId,
        new ActionResultReceiver() {

          @Override
          protected void onSuccess(Bundle data) {
            loadCredentials();
            // importResult is posted only on success, and the reload started above keeps loading
            // true.
            importResult.postValue(new AsyncResult<>(AsyncResult.State.SUCCESS));
          }

          @Override
          protected void onError(ErrorCode errorCode, String errorMessage, String[] arguments) {
            loading = false;
            credentials.postValue(new AsyncResult<>(errorCode, errorMessage));
          }
        });
  }


  /**
   * Exposed as read-only LiveData so only this class posts values.
   */
  LiveData<AsyncResult<List<SmartCredentialData>>> getCredentials() {
    return credentials;
  }

  LiveData<AsyncResult<Void>> getImportResult() {
    return importResult;
  }
}
