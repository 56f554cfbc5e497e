/*
 * Shows the quick-authentication card on the home screen and sends a quick-auth request through
 * the bound service. The view model's BB2FA state drives the instruction text. The service
 * connector supplies the proxy that both the request button and the follow-up state fetch use. A
 * request shows a progress dialog and ends either in a toast on success or, after the state is
 * fetched again, in an error dialog. Callbacks that arrive after the activity is gone or finishing
 * are dropped, and the connection is released when the view is destroyed.
 */
package com.garrobex.ema.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.service.EmaServiceConnector;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.bb2fa.Bb2faViewModel;
import com.garrobex.ema.uiservicecontract.Bb2faStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;
import com.brarovia.mobilefusion.client.R;

import util.PlatformCompat;

import dialogs.DialogHelper;

import logging.ReportLogger;

/**
 * Home fragment for BB2FA quick authentication.
 */

public final class HomeBb2faQuickAuthFragment extends Fragment implements Observer<Resource<Bb2faStateData>> {

    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Captured in onCreateView and later used as the context for the error dialog.
     */
    private Context activityContext;
    private TextView instructionsView;
    /**
     * Null until the service connector reports a connection; a call made before then throws
     * NullPointerException, which each caller catches.
     */
    private IEMAService serviceProxy;
    private Button requestButton;
    private EmaServiceConnector serviceConnector;
    /**
     * Set on each request click and cancelled by dismissProgressDialog; it is null until the first
     * click, which is why dismissal checks for null.
     */
    private AlertDialog progressDialog = null;

    @Override
    public void onChanged(Resource<Bb2faStateData> bb2faStateDataAsyncResult) {
        if ((bb2faStateDataAsyncResult != null) && bb2faStateDataAsyncResult.isSuccess()) {
            Bb2faStateData bb2faStateData = bb2faStateDataAsyncResult.getData();
            updateInstructions(bb2faStateData);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activityContext = getActivity();
        final View rootView = inflater.inflate(R.layout.home_fragment_quickauth, container, false);

        instructionsView = rootView.findViewById(R.id.bb2fa_quick_auth_req_instructions2);
        requestButton = rootView.findViewById(R.id.bb2fa_quick_auth_request_button);
        // Kept hidden until onServiceReady, so a request cannot be sent before a proxy exists.
        requestButton.setVisibility(View.GONE);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.log(ReportLogger.infoLevel, getClass(), "BB2FA - User requested quick auth");
                progressDialog = DialogHelper.createProgressDialog(rootView.getContext(), R.string.bb2fa_quick_auth_sending_request, false, false).show();
                // send the quick auth request
                try {
                    // The reply goes to Bb2faQuickAuthResultReceiver, which either dismisses the
                    // progress dialog or hands off to loadQuickAuthState.
                    serviceProxy.requestUpdate(new Bb2faQuickAuthResultReceiver());
                } catch (RemoteException | NullPointerException e) {
                    // NullPointerException covers a click made before the proxy is set; either
                    // failure ends the flow at once with the network suggestion only.
                    logger.log(ReportLogger.warningLevel, getClass(), "Sending bb2fa quick auth request fails", e);
                    dismissProgressDialog();
                    showAuthError(false);
                }
            }
        });
        // On small screens the logo is hidden and the two labels shrink to 14 and 12 sp.
        if (DialogHelper.isSmallScreen(getActivity().getApplicationContext())) {
            // Just hide the image since it occupy to much space
            final ImageView image = rootView.findViewById(R.id.bb2fa_logo);
            image.setVisibility(View.GONE);
            final TextView labelTextView = rootView.findViewById(R.id.bb2fa_quick_auth_name);
            labelTextView.setTextSize(14);
            final TextView instructionsTextView = rootView.findViewById(R.id.bb2fa_quick_auth_req_instructions);
            instructionsTextView.setTextSize(12);
        }

        // Connect with ui service and observe bb2fa state
        new ViewModelProvider(this).get(Bb2faViewModel.class).getBb2faState().observe(getViewLifecycleOwner(), this);
        HomeBb2faQuickAuthFragment fragment = this;
        serviceConnector = EmaServiceConnector.create(getContext());
        // The callback stores the proxy and reveals the request button. The observer above is tied
        // to the view lifecycle, and onDestroyView disconnects this connector.
        serviceConnector.connect(serviceProxy -> fragment.onServiceReady(serviceProxy));
        return rootView;
    }

    private void onServiceReady(IEMAService serviceProxy) {
        this.serviceProxy = serviceProxy;
        requestButton.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the outcome of requestUpdate. A reported success closes the progress dialog and
     * toasts the service's message. A reported failure or an error leaves the dialog up and defers
     * to loadQuickAuthState, which picks the error text.
     */
    private class Bb2faQuickAuthResultReceiver extends ActionResultReceiver {

        @Override
        protected void onSuccess(final Bundle resultData) {
            if (isUnavailable()) {
                return;
            }
            // Missing keys read as false and null, so a reply without SUCCESS is handled as a
            // failure.
            boolean success = resultData.getBoolean("SUCCESS");
            String msgToUser = resultData.getString("MSG_TO_USER");
            if (success) {
                dismissProgressDialog();
                showToast(msgToUser);
            } else {
                loadQuickAuthState();
            }
        }

        @Override
        protected void onError(ErrorCode errorCode, final String errorMessage, String[] errorFormatArgs) {
            if (isUnavailable()) {
                return;
            }
            logger.log(ReportLogger.errorLevel, getClass(), "Unexpected error. Error code [" + errorCode + "]: " + errorMessage);
            loadQuickAuthState();
        }
    }

    /**
     * While the fragment is available, every path ends by dismissing the progress dialog and
     * showing the error dialog: a verified state adds the OTP suggestion, while an error, a null
     * state or an exception shows the network suggestion alone.
     */
    private void loadQuickAuthState() {
        try {
            serviceProxy.fetchData(StateKey.BB2FA_STATE.getValue(),
                    new ActionResultReceiver() {
                        @Override
                        protected void onSuccess(Bundle resultData) {
                            Bb2faStateData bb2faStateData;
                            // API 33 and later use the typed getParcelable overload; older
                            // versions go through PlatformCompat.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                bb2faStateData = resultData.getParcelable(StateKey.BB2FA_STATE.name(), Bb2faStateData.class);
                            } else {
                                bb2faStateData = PlatformCompat.getParcelable(resultData, StateKey.BB2FA_STATE.name());
                            }
                            // A missing state counts as not verified, which gives the network-only
                            // message.
                            onAuthResult(bb2faStateData != null && bb2faStateData.isVerified());
                        }

                        @Override
                        protected void onError(ErrorCode errorCode, String errorMessage, String[] errorFormatArgs) {
                            onAuthResult(false);
                        }

                        private void onAuthResult(boolean isVerified) {
                            if (isUnavailable()) {
                                return;
                            }
                            dismissProgressDialog();
                            showAuthError(isVerified);
                        }
                    });
        } catch (RemoteException | NullPointerException e) {
            dismissProgressDialog();
            showAuthError(false);
        }
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        // Below Android 11 the default toast view is restyled with a gray filter and centred white
        // text; from Android 11 on, the toast is shown as built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            PlatformCompat.applyGrayFilter(toast.getView());
            TextView textView = toast.getView().findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);

        }
        toast.show();
    }

    /**
     * When protectTransport is true, the OTP suggestion is added on a new line after the network
     * suggestion; when false, only the network suggestion appears. The dialog is not cancelable,
     * so only the close button dismisses it.
     */
    private void showAuthError(boolean protectTransport) {
        final StringBuilder message = new StringBuilder();
        message.append(getString(R.string.bb2fa_auth_error_suggestion_network));
        if (protectTransport) {
            message.append(System.lineSeparator());
            message.append(getString(R.string.bb2fa_auth_error_suggestion_otp));
        }

        AlertDialog.Builder builder = DialogHelper.createDefaultDialog(activityContext);
        builder.setTitle(getString(R.string.bb2fa_auth_error_title));
        builder.setMessage(message.toString());
        builder.setNegativeButton(getString(R.string.close), (dialog, id) -> cancelDialog(dialog, id));
        builder.setCancelable(false);
        builder.show();
    }


    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    private void updateInstructions(final Bb2faStateData bb2faStateData) {
        // Only a state that is both registered and locked changes the text, filling the format
        // string with the subtitle; any other state leaves the current text as it is.
        if (bb2faStateData.isRegistered() && bb2faStateData.isLocked()) {
            // show the user's account name
            instructionsView.setText(String.format(getString(R.string.bb2fa_quick_auth_instructions2), bb2faStateData.getSubtitle()));
        }
    }

    /**
     * True when the fragment is detached or its activity is missing or finishing; the result
     * receivers check this before touching dialogs.
     */
    private boolean isUnavailable() {
        return this.isDetached() || (getActivity() == null) || getActivity().isFinishing();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissProgressDialog();
        serviceConnector.disconnect();
    }
}
