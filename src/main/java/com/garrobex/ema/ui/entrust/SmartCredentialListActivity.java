/*
 * Lists the user's smart credentials and sends each row action to a configuration screen, a
 * confirmation dialog or the view model. On creation it gets the view model, observes its
 * credential-list and import-result streams, and shows a loading dialog if nothing is loaded yet.
 * It then binds an adapter over a list it owns and refills on each successful result. Activation
 * and update launch a configuration activity, and any return from it triggers a reload.
 * Deactivation goes through a dialog fragment that calls the activity's view model. Errors on the
 * list stream become dialogs, and an import error passed in the launching intent is checked last
 * in onCreate.
 */
package com.garrobex.ema.ui.entrust;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.NavigationBarActivity;
import com.garrobex.ema.uiservicecontract.SmartCredentialData;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mobilefusion.client.R;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

import logging.ReportLogger;

import dialogs.DialogHelper;
import dialogs.DialogOptions;

public class SmartCredentialListActivity extends NavigationBarActivity
      implements Observer<AsyncResult<List<SmartCredentialData>>> {

  /**
   * Integer codes read from the "credential_import_error_extra" intent extra. NONE (0) is the
   * default when the extra is absent, and no dialog is shown for it.
   */
  public enum ImportErrorType {
    NONE(0),
    IMPORT_ERROR(1),
    CERTIFICATE_EXPIRED(2);

    private final int error;

    ImportErrorType(int error) {
      this.error = error;
    }

    public int getError() {
      return error;
    }
  }

  /**
   * Registered as a field initializer because activity-result registration has to happen before
   * the activity is started. The returned result is ignored: any return, including a cancel,
   * reloads the list through onImportResult.
   */
  ActivityResultLauncher<Intent> importLauncher =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onImportResult);
  private final ReportLogger logger = ReportLogger.getInstance();
  /**
   * Set in onCreate. DeactivateCredentialDialogFragment reads this field directly from its host
   * activity.
   */
  private SmartCredentialsListViewModel viewModel;
  /**
   * The adapter holds this same list object, so updateCredentials changes it in place and never
   * replaces it.
   */
  private List<SmartCredentialData> credentials;
  private SmartCredentialListAdapter adapter;

  @Override
  protected SmartCredentialsListViewModel obtainViewModel() {
    return new ViewModelProvider(this).get(SmartCredentialsListViewModel.class);
  }

  @Override
  protected DialogOptions getNavConfig() {
    DialogOptions config =
            new DialogOptions();
    config.setMessageResId(R.layout.smart_credentials_list);
    config.setSubtitle("profiles_help");
    config.setTitleResId(R.string.smart_credentials_title);
    config.setCancelable(false);
    return config;
  }

  /**
   * Errors from deactivation and import arrive here as well as load errors.
   * ERROR_SMART_CREDENTIAL_IMPORT gets a dismiss-only dialog, while every other code shows a
   * dialog that finishes the activity. A null result changes nothing but still reaches the loading
   * check.
   */
  @Override
  public void onChanged(AsyncResult<List<SmartCredentialData>> listAsyncResult) {
    if (listAsyncResult != null && listAsyncResult.isSuccess()) {
      updateCredentials(listAsyncResult.getData());
    } else if (listAsyncResult != null) {
      if (listAsyncResult.getErrorCode() != null) {
        if (listAsyncResult.getErrorCode() == ErrorCode.ERROR_SMART_CREDENTIAL_IMPORT) {
          showImportFailure();
        } else {
          showErrorDialog(listAsyncResult.getErrorCode());
        }
      } else {
        showErrorDialog(ErrorCode.UNKNOWN_ERROR);
      }
    }
    // The progress dialog is kept while a request is pending. For example, a successful
    // deactivation calls loadCredentials, so loading stays true until that fetch posts its result.
    if (!this.viewModel.isLoading()) {
      dismissProgressDialog();
    }
  }

  // Shows the success dialog only once per import result.
  private void handleImportResult(AsyncResult<Void> asyncResult) {
    // LiveData replays its last value to a new observer, for example after recreation. This check
    // keeps an already-shown success from showing again. Import failures never come here, because
    // they are posted to the credential stream.
    if (!asyncResult.isHandled()) {
      if (asyncResult.isSuccess()) {
        AlertDialog.Builder importDialogBuilder =
                DialogHelper.createDefaultDialog(this);
        importDialogBuilder.setMessage(
                getResources().getString(R.string.entrust_import_successfully_imported_certs));
        importDialogBuilder.setCancelable(true);
        importDialogBuilder.setPositiveButton(R.string.ok,
                (dialogInterface, i) -> dismissImportSuccess(dialogInterface, i));
        importDialogBuilder.show();
        asyncResult.setInProgress(true);
      }
   }
  }

  /**
   * Not cancelable, so the only way out is OK, which closes this dialog and finishes the activity.
   */
  private void showErrorDialog(ErrorCode errorCode) {
    DialogHelper.createDefaultDialog(this)
        .setCancelable(false)
        .setMessage(errorCode.getErrorMessage(getResources()))
        .setPositiveButton(getString(R.string.ok),
                (dialogInterface, i) -> onErrorDialogClosed(dialogInterface, i))
        .show();
  }

  private void checkImportError() {
    // Any value other than 1 or 2, including the default 0, leaves message null and shows nothing.
    int errorType = getIntent().getIntExtra("credential_import_error_extra", ImportErrorType.NONE.getError());
    String message = null;
    if (errorType == ImportErrorType.IMPORT_ERROR.getError()) {
      message = getString(R.string.smart_credentials_import_good_sdk_error_message);
    } else if (errorType == ImportErrorType.CERTIFICATE_EXPIRED.getError()) {
      message = getString(R.string.smart_credentials_import_good_sdk_error_expired_certificate_message);
    }
    if (message != null) {
      showErrorMessage(message);
    }
  }

  private void showErrorMessage(String message) {
    DialogHelper.createDefaultDialog(this)
        .setCancelable(false)
        .setTitle(getString(R.string.smart_credentials_import_error_title))
        .setMessage(message)
        .setPositiveButton(getString(R.string.smart_credentials_import_error_close_button),
                (dialogInterface, i) -> dismissErrorDialog(dialogInterface, i))
        .show();
  }

  /**
   * Clearing and refilling the shared list, then notifying, is what makes the ListView redraw with
   * the new rows.
   */
  private void updateCredentials(List<SmartCredentialData> list) {
    credentials.clear();
    credentials.addAll(list);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.viewModel = obtainViewModel();
    // LiveData delivers values only once the activity is started, so the list and adapter created
    // below exist before onChanged runs.
    viewModel.getCredentials().observe(this, this);
    viewModel.getImportResult().observe(this, (asyncResult) -> handleImportResult(asyncResult));
    // Loading is shown on a first launch, before the service connection triggers a load. It is
    // also shown when the surviving view model still has a request in flight after recreation.
    if (viewModel.getCredentials().getValue() == null || viewModel.isLoading()) {
      showLoadingDialog();
    }

    this.credentials = new ArrayList<>();
    this.adapter =
        new SmartCredentialListAdapter(
            credentials,
            this,
            new SmartCredentialActionListener() {
              @Override
              public void onActivate(SmartCredentialData credential) {

                Intent intent = new Intent(SmartCredentialListActivity.this, SmartCredentialConfigActivity.class);
                intent.putExtra("ucp_group_name", credential.getDescription());
                intent.putExtra("credential_activated", credential.isActive());
                intent.putExtra("credential_id", credential.getId());
                // The adapter calls onActivate only for inactive rows, so in practice the name
                // extra is not sent from here.
                if (credential.isActive()) {
                  intent.putExtra("credential_name", credential.getCredentialName());
                }
                importLauncher.launch(intent);
              }

              @Override
              public void onUpdate(SmartCredentialData credential) {
                // The adapter wires update, deactivate and import only for active rows; these
                // checks repeat that condition.
                if (credential.isActive()) {
                  Intent intent =
                          new Intent(SmartCredentialListActivity.this, SmartCredentialConfigActivity.class);
                  intent.putExtra("ucp_group_name", credential.getDescription());
                  intent.putExtra("credential_activated", true);
                  intent.putExtra("credential_id", credential.getId());
                  intent.putExtra("credential_name", credential.getCredentialName());
                  importLauncher.launch(intent);
                }
              }

              @Override
              public void onDeactivate(SmartCredentialData credential) {
                if (credential.isActive()) {
                  // The name travels in fragment arguments, which are restored if the fragment is
                  // recreated.
                  Bundle args = new Bundle();
                  args.putString("smart.credential.name", credential.getCredentialName());
                  DeactivateCredentialDialogFragment dialogFragment = new DeactivateCredentialDialogFragment();
                  dialogFragment.setArguments(args);
                  dialogFragment.show(getSupportFragmentManager(), getString(R.string.deactivate_smart_credential));
                }
              }

              @Override
              public void onImport(SmartCredentialData credential) {
                if (credential.isActive()) {
                  // Success reloads the list and posts to the import-result stream, which shows
                  // the success dialog. Failure posts to the credential stream.
                  viewModel.importCredential(credential.getDescription(), credential.getCredentialName(), credential.getId());
                }
              }
            });

    ((ListView) findViewById(R.id.credentials_list)).setAdapter(adapter);
    // Runs after the adapter is bound, on every onCreate, so a recreated activity with the same
    // intent shows the error again.
    checkImportError();
  }

  private void onImportResult(ActivityResult activityResult) {
    viewModel.loadCredentials();
  }

  /**
   * A public static nested class, so the fragment manager can re-instantiate it with its
   * no-argument constructor.
   */
  public static final class DeactivateCredentialDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog =
              new AlertDialog.Builder(requireActivity())
                      .setCancelable(false)
                      .setTitle(R.string.deactivate_smart_credential)
                      .setMessage(R.string.deactivate_smart_credential_message)
                      .setPositiveButton(R.string.deactivate, (d,c) -> onDeactivateClicked(d,c))
                      .setNegativeButton(R.string.cancel, (d,c) -> dismissDialog(d,c))
                      .create();
      dialog.setCanceledOnTouchOutside(false);
      return dialog;
    }

    private void onDeactivateClicked(DialogInterface dialog, int which) {

      deactivate();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
      dialog.dismiss();
    }

    /**
     * With no arguments the name stays empty and is still passed to deactivateCredential. The cast
     * requires the host to be this activity.
     */
    private void deactivate() {
      Bundle args = getArguments();
      String credentialName = "";
      if (args != null) {
        credentialName = args.getString("smart.credential.name");
      }
      SmartCredentialsListViewModel viewModel = ((SmartCredentialListActivity) requireActivity()).viewModel;
      viewModel.deactivateCredential(credentialName);
    }

  }

  /**
   * The import-success OK button closes only its dialog and leaves the list screen open.
   */
  private static void dismissImportSuccess(DialogInterface dialogInterface, int i) {
    dialogInterface.cancel();
  }

  private static void dismissErrorDialog(DialogInterface dialogInterface, int i) {
    dialogInterface.cancel();
  }

  private void onErrorDialogClosed(DialogInterface dialogInterface, int i) {
    cancelAndFinish(dialogInterface);
  }

  private static void dismissImportFailure(DialogInterface dialogInterface, int i) {
    dialogInterface.cancel();
  }


  /**
   * Used only by the general error dialog: it cancels the dialog and then leaves this screen.
   */
  private void cancelAndFinish(DialogInterface dialogInterface) {
    dialogInterface.cancel();
    finish();
  }

  private void showImportFailure() {
    // Skips the dialog if the activity is already closing, for example after another error dialog
    // called finish; the warning is logged instead.
    if (isFinishing()) {
      this.logger.log(ReportLogger.warningLevel, getClass(), "Dialog ignored because activity is closing");
    } else {
      DialogHelper.createDefaultDialog(this)
          .setCancelable(false)
          .setTitle(getString(R.string.smart_credentials_import_error_title))
          .setMessage(getString(R.string.smart_credentials_import_common_error_message))
          .setPositiveButton(getString(R.string.smart_credentials_import_error_close_button),
                  (dialogInterface, i) -> dismissImportFailure(dialogInterface, i))
          .show();
    }
  }
}
