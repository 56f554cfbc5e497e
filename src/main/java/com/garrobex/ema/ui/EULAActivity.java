/*
 * Shows the EULA text in a chosen language and reports the user's accept or decline decision
 * through EulaStateViewModel. onCreate lists the asset files under EULA, wires the buttons and
 * starts observing the view model's result LiveData. The text appears only after the view model
 * posts the -2 marker for a fetched stored language, or when the user picks a language.
 * displayEula falls back to a locale search when no index is set, then loads the HTML asset into
 * the text view. Accept and decline are saved through the view model, and the posted code becomes
 * the activity result before finishing.
 */
package com.garrobex.ema.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brarovia.mobilefusion.client.R;

import state.ActivationState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;

import logging.ReportLogger;
import dialogs.DialogHelper;

public class EULAActivity extends BaseActivity implements Observer<Resource<Integer>> {

    /**
     * Result code passed to acceptEula on decline; it returns through onChanged and becomes the
     * activity result.
     */
    private static final int DECLINE_EULA = 2;
    private static final String SELECTED_LANGUAGE_KEY = "SELECTED_LANGUAGE_KEY";

    private final ReportLogger logger = ReportLogger.getInstance();
    private EulaStateViewModel viewModel;
    /**
     * Asset file names under EULA; languageNames holds the display name at the same index.
     */
    private String[] eulaFiles;
    private String[] languageNames;
    /**
     * Index into eulaFiles and languageNames; -1 means none chosen, which makes displayEula search
     * by locale.
     */
    private int selectedLanguage;
    /**
     * Restarted on every tap; when it runs out one second later tapCount goes back to zero.
     */
    private CountDownTimer tapTimer;
    private int tapCount = 0;
    private boolean accepted;
    private AssetManager assetManager;
    /**
     * Last toast shown, kept so it can be cancelled before the next one replaces it.
     */
    private Toast toast;
    private Button languageButton;
    private boolean requiresDeviceManagement = false;

    @Override
    protected boolean isSplashRedirectAllowed() {
        return false;
    }

    /**
     * A successful -2 means the stored language arrived, so the text is shown in it. Any other
     * successful value is a result code from acceptEula, returned to the caller before finishing.
     * Error results are not acted on, and a null value, as set by clearResult, hides the Accept
     * button.
     */
    @Override
    public void onChanged(Resource<Integer> result) {
        if (result != null) {
            if (result.isSuccess()) {
                // The stored EULA language was fetched from the service
                if (result.getData() == -2) {
                    selectedLanguage = viewModel.getSelectedLanguage();
                    displayEula();
                } else {
                    // Example: accepting posts Activity.RESULT_OK (-1) and declining posts
                    // DECLINE_EULA (2); either goes to setResult with an empty intent.
                    setResult(result.getData(), new Intent());
                    finish();
                }
            }
        } else {
            // Hide the Accept button
            findViewById(R.id.accept_button_eula).setVisibility(View.GONE);
        }
    }

    /**
     * Runs for every back press through backCallback.
     */
    public void onBackRequested() {
        if (requiresDeviceManagement) {
            showCancelActivationDialog();
        } else {
            // The callback is disabled before re-dispatching, otherwise the dispatcher would call
            // it again and loop instead of running the default back handling.
            backCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onBackRequested();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eula);

        assetManager = getAssets();
        requiresDeviceManagement = getIntent().getBooleanExtra("requiresDeviceManagement", false);
        getOnBackPressedDispatcher().addCallback(backCallback);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        loadEulaFileNames();
        viewModel = new ViewModelProvider(this).get(EulaStateViewModel.class);
        viewModel.getResult().observe(this, this);
        // Defaults to true, so the accept, decline and privacy controls show unless the caller
        // passes false.
        viewModel.setShowAcceptButtons(this.getIntent().getBooleanExtra("ShowEulaAcceptButtons", true));
        languageButton = findViewById(R.id.language_button_eula);
        Button acceptButton = findViewById(R.id.accept_button_eula);
        Button notAcceptButton = findViewById(R.id.not_accept_button_eula);
        TextView privacyPolicyLink = findViewById(R.id.privacy_policy_link);
        if (!viewModel.getShowAcceptButtons()) {
            acceptButton.setVisibility(View.GONE);
            notAcceptButton.setVisibility(View.GONE);
            privacyPolicyLink.setVisibility(View.GONE);
        } else {
            acceptButton.setOnClickListener(this::onAcceptButtonClicked);
            notAcceptButton.setOnClickListener(this::onDeclineButtonClicked);
            privacyPolicyLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            privacyPolicyLink.setClickable(true);
            privacyPolicyLink.setOnClickListener(this::onPrivacyPolicyClicked);
        }

        languageButton.setOnClickListener(this::onLanguageButtonClicked);

        // One-second timer with a one-second tick, so onFinish fires a second after the last tap;
        // onTick has nothing to do.
        tapTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                logger.log(ReportLogger.infoLevel, EULAActivity.class, "Resetting times");
                tapCount = 0;
            }
        };
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the index saved in onSaveInstanceState; a later -2 result in onChanged still
        // replaces it with the view model's value.
        selectedLanguage = savedInstanceState.getInt(SELECTED_LANGUAGE_KEY);
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "deprecation"})
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_LANGUAGE_KEY, selectedLanguage);
        super.onSaveInstanceState(outState);
    }

    private void onLanguageButtonClicked(View v) {
        showLanguageDialog();
    }

    private void showLanguageDialog() {
        final AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this);
        // The list follows languageNames order, so the tapped position is used directly as the
        // index into eulaFiles.
        builder.setItems(languageNames, this::onLanguageSelected);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void onPrivacyPolicyClicked(View v) {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    private void onDeclineButtonClicked(View v) {
        handleDecline();
    }

    private void handleDecline() {
        if (requiresDeviceManagement) {
            // Cancel device activation
            showCancelActivationDialog();
        } else {
            // Closing this dialog notifies the Service that the user declined the EULA
            final AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this);
            builder.setMessage(R.string.not_agree_message);
            builder.setPositiveButton(R.string.close, this::onDeclineDialogClosed);
            final Dialog dialog = builder.create();
            // Cancelling with back or an outside touch only dismisses the dialog;
            // onDeclineDialogClosed runs only from the Close button.
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    private void onAcceptButtonClicked(View v) {
        // The saved decision comes back in onChanged as RESULT_OK, which then finishes the
        // activity.
        accepted = true;
        // Notify the Service that user accepted the EULA
        viewModel.acceptEula(Activity.RESULT_OK, true);
    }

    /**
     * Clears the choice locally and in the service with -1, so a later displayEula call runs the
     * locale search again.
     */
    private void onLoadErrorConfirmed(DialogInterface dialog, int selection) {
        dialog.cancel();
        this.selectedLanguage = -1;
        viewModel.selectLanguage(selectedLanguage);
    }

    /*
     * Seven taps on the EULA text open the debug options screen
     */
    private void onTextViewClicked(View v) {
        // Cancel then start restarts the one-second window, so taps add up only while each comes
        // within a second of the previous one.
        tapTimer.cancel();
        tapTimer.start();
        tapCount += 1;

        // Example: the fourth, fifth and sixth taps show 3, 2 and 1 taps remaining; the seventh
        // opens the debug screen, and later taps do nothing until the timer resets the count.
        if (tapCount == 7) {
            // A null, failed or not-yet-delivered activation state counts as not activated.
            AsyncResult<ActivationState> result = viewModel.getActivationStateLiveData().getValue();
            boolean deviceActivated = false;
            if (result != null && result.isSuccess() &&
                    result.getData().getValue() == ActivationState.ACTIVATED.getValue()) {
                deviceActivated = true;
            }
            // Pass the activation state to the debug screen
            Intent intent = new Intent(this, DebugOptionsActivity.class);
            intent.putExtra("activated", deviceActivated);
            logger.log(ReportLogger.debugLevel, getClass(), "Starting the debug screen");
            startActivity(intent);
        } else if (tapCount > 3 && tapCount < 7) {
            String message =
                    getResources().getQuantityString(R.plurals.debugLoggingTapsRemaining, 7 - tapCount, 7 - tapCount);

            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Read from the file and put data into the stringbuilder
     *
     * @param fileName the asset file in which we read the data from
     * @throws IOException could not open the file
     */
    private String readAssetText(String fileName) throws IOException {
        // The charset name "unicode" is a Java alias of UTF-16, so a byte-order mark decides byte
        // order. Lines are joined with no separator, and try-with-resources closes both readers on
        // return or exception.
        try (InputStreamReader stream = new InputStreamReader(assetManager.open(fileName),
                "unicode");
             BufferedReader reader = new BufferedReader(stream)) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        }
    }

    /**
     * This method loading the name of the EULA asset files
     */
    private void loadEulaFileNames() {
        try {
            // On IOException the error is only logged and both arrays stay unset.
            eulaFiles = assetManager.list("EULA");
            languageNames = Arrays.copyOf(eulaFiles, eulaFiles.length);
            for (int i = 0; i < eulaFiles.length; i++) {
                // Keeps the text before the first underscore or dot: for example
                // "Deutsch_de_DE.html" becomes "Deutsch", and a name with neither stays whole.
                languageNames[i] = eulaFiles[i].replaceFirst("_.*|\\..*", "");
            }
        } catch (IOException e) {
            logger.logException(e);
        }
    }

    /**
     * The choice is sent to the service but shown right away, without waiting for the save to
     * succeed.
     */
    private void onLanguageSelected(DialogInterface dialog, int selection) {
        selectedLanguage = selection;
        viewModel.selectLanguage(selection);
        displayEula();
        onResume();
    }

    private void onDeclineDialogClosed(DialogInterface dialog, int which) {
        dialog.cancel();
        final Intent bulkEnrollmentIntent = getIntent();
        // For bulk enrollment nothing is sent, so the dialog closes and the activity stays open.
        if (!bulkEnrollmentIntent.getBooleanExtra("isBulkEnrollment", false)) {
            accepted = false;
            viewModel.acceptEula(DECLINE_EULA, false);
        }
    }

    /**
     * Displays the Text content to the View
     */
    private void displayEula() {

        // Example: with locale en_US the search uses country "en_US" and language "_en". A file
        // containing "en_US" is taken at once. Otherwise the last file containing "_en" is used,
        // else the last one containing "English_en". The language test comes first, so a file
        // matching both counts as a language match.
        if (selectedLanguage == -1) {
            // Search for the most appropriate EULA file in case the previously selected language
            // is not yet set.
            int languagePreferenceIndex = -1;
            int defaultLanguageIndex = -1;
            String language = Locale.getDefault().getLanguage();
            // The first system locale's text form, such as "en_US", is the country pattern, while
            // Locale.getDefault gives only the language code.
            String country = Resources.getSystem().getConfiguration().getLocales().get(0).toString();
            if (language.isEmpty()) {
                // An underscore is prepended so the code matches after a display name, as "_de"
                // does in "Deutsch_de_DE".
                language = "_en";
            } else {
                language = "_" + language;
            }

            if (country.isEmpty()) {
                country = "en_US";
            }

            for (int i = 0; i < eulaFiles.length; i++) {
                if (eulaFiles[i].contains(country)) {
                    selectedLanguage = i;
                    break;
                } else if (eulaFiles[i].contains(language)) {
                    languagePreferenceIndex = i;
                } else if (eulaFiles[i].contains("English_en")) {
                    defaultLanguageIndex = i;
                }
            }

            if (selectedLanguage == -1 && languagePreferenceIndex != -1) {
                selectedLanguage = languagePreferenceIndex;
            } else if (selectedLanguage == -1 && defaultLanguageIndex != -1) {
                selectedLanguage = defaultLanguageIndex;
            }
        }

        String eulaDisplayName = languageNames[selectedLanguage];
        String re = eulaFiles[selectedLanguage];
        languageButton.setText(eulaDisplayName);
        String eulaFile = "EULA/" + re;
        TextView tv = findViewById(R.id.eula_textview);
        // The tap listener is set here, so debug taps work only after displayEula has run once.
        tv.setOnClickListener(this::onTextViewClicked);
        try {
            // FROM_HTML_MODE_LEGACY separates block elements with blank lines.
            tv.setText(Html.fromHtml(readAssetText(eulaFile), Html.FROM_HTML_MODE_LEGACY));
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_text_color));
        } catch (IOException e) {
            // A missing or unreadable asset leads to a non-cancelable error dialog whose OK resets
            // the language choice.
            logger.log(ReportLogger.errorLevel, getClass(), "Could not open EULA file: " + eulaFile);
            logger.logException(e);
            String message = getResources().getString(R.string.ERROR_1002_RESOURCE_NOT_FOUND);
            AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this);
            String ok = getResources().getString(R.string.ok);
            builder.setMessage(message);
            builder.setPositiveButton(ok,this::onLoadErrorConfirmed);
            builder.setCancelable(false);
            builder.show();
        }
    }
}
