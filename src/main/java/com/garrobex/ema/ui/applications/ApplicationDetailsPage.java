/*
 * Shows the details page for the app whose id arrives in the "ApplicationId" intent extra, and
 * lets the user download, install, update or review it. onCreate builds an AppDetailsPageViewModel
 * from that id and observes two LiveData streams: page state, handled by onChanged and then
 * bindState, and download progress, handled by updateDownloadDialog. Every successful state is
 * kept in pageState, and the show* helpers, performAction and showDownloadDialog read it, so none
 * of them may run before the first successful onChanged. An action-button click goes through
 * performAction to one of three view-model requests. The review editor's result comes back through
 * resultLauncher to applyOwnerReview.
 */
package com.garrobex.ema.ui.applications;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.ema.ui.help.HelpActivity;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppData;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppDetails;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppDetailsPageStateData;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppDownloadingInfo;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppReviewData;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mobilefusion.client.R;

import androidx.activity.result.contract.ActivityResultContracts;
import dialogs.DialogHelper;
import logging.ReportLogger;

/**
 * The activity is its own page-state observer, registered in onCreate, so onChanged receives each
 * AsyncResult the view model publishes.
 */
public class ApplicationDetailsPage extends BaseActivity implements Observer<AsyncResult<AppDetailsPageStateData>> {

    /**
     * Shared logger used for the action trace messages and for the unexpected-state error in
     * showStateButton.
     */
    private static final ReportLogger logger = ReportLogger.getInstance();

    private View dividerLine;
    private ImageView appIcon;
    private TextView appName;
    private TextView developerText;
    private Button actionButton;
    private Button reviewButton;
    private LinearLayout ratingLayout;
    private RatingBar starsBar;
    private TextView starsText;
    private TextView disabledRatingText;
    private TextView requiredText;
    private View requiredLine;
    private View screenshotsLine;
    private TextView description;
    private TextView installedVersionDetails;
    private LinearLayout screenshotsLayout;
    private TextView versionText;
    private TextView updatedText;
    private TextView categoriesText;
    private AppDetailsPageViewModel viewModel;
    /**
     * Non-null only while a download dialog exists; dismissDownloadDialog nulls it, so the next
     * showDownloadDialog builds a fresh dialog.
     */
    private AlertDialog downloadDialog;
    /**
     * Held in a field because showErrorDialog must pass removeObserver the same instance that
     * onCreate registered.
     */
    private Observer<AppDownloadingInfo> downloadInfoObserver;
    /**
     * Latest successfully loaded state, null until the first successful onChanged; bindState uses
     * null to mean "still loading".
     */
    private AppDetailsPageStateData pageState;

    /**
     * Every button label that can be clicked is wired here, so each click lands in performAction,
     * which decides from the current pageState what to do; re-setting the listener on every bind
     * just replaces the previous one.
     */
    private void showButton(String action) {
        actionButton.setText(action);
        actionButton.setOnClickListener(this::onActionClick);
        actionButton.setEnabled(true);
        actionButton.setVisibility(View.VISIBLE);
    }

    private void showInstalledState() {
        // When updatable, the installed app gets a disabled "installed" label; otherwise "check
        // for update" is clickable and performAction turns it into a market install.
        if (pageState.appData.isUpdatable()) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(false);
            actionButton.setText(R.string.installed);
        } else {
            showButton(getString(R.string.check_for_update));
        }
    }

    private void bindState() {
        // A null state means no successful load has arrived yet, so a loading dialog is shown and
        // nothing is bound.
        if (pageState == null) {
            showLoadingDialog();
            return;
        }
        dismissProgressDialog();

        AppDetailsPageStateData data = pageState;
        // A deleted app ends the page: the toast explains why, and observers are removed before
        // finish so later state emissions do not rebind a closing activity.
        if (data.appData.getState() == AppData.AppState.DELETED) {
            Toast.makeText(this, R.string.assigned_work_app_deleted, Toast.LENGTH_LONG).show();
            viewModel.getStateLiveData().removeObservers(this);
            finish();
            return;
        }
        // The seen status is updated only for a state that is actually displayed, meaning a
        // non-null state that is not DELETED.
        viewModel.updateSeenStatus();
        bindAppData(data.appData);
        showStateButton(data.appData.getState());
        showVersionDetails(data.appDetails, data.appData.getState());
        showReviewSection(data.appData.getPackageName(), data.appData.getTitle(), data.reviewData);
    }

    private void onActionClick(View v) {
        performAction();
    }

    private void requestHostedDownload() {
        logger.log(ReportLogger.infoLevel, getClass(), "download hosted");
        viewModel.requestDownload();
    }

    private void dismissDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
    }

    private void installFromMarket() {
        logger.log(ReportLogger.infoLevel, getClass(), "install market");
        viewModel.requestInstall();
    }

    private void showDownloadDialog(AppDownloadingInfo info) {
        // The dialog is built only once per showing; later download updates only call show again,
        // so the title and the hide button keep the values from the first build, including the
        // captured info object.
        if (downloadDialog == null) {
            AlertDialog.Builder builder = DialogHelper.createProgressDialog(this, R.string.downloading_wait_dialog_text, false, false);
            downloadDialog = builder.create();
            downloadDialog.setTitle(pageState.appData.getTitle());
            downloadDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.hide_button), (dialog, which) -> onHideDownload(info, dialog, which));
        }
        downloadDialog.show();
    }

    private void showDownloadingState() {
        // Only updatable apps get the disabled "downloading" label; for others the button keeps
        // whatever a previous bind set.
        if (pageState.appData.isUpdatable()) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(false);
            actionButton.setText(R.string.downloading);
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires; its results go to handleResult.
     */
    ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleResult);

    private void handleResult(ActivityResult activityResult) {
        // Cancelled or failed editor results are ignored; only RESULT_OK data is handed to the
        // view model.
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            viewModel.applyOwnerReview(activityResult.getData());
        }
    }

    /**
     * Outcomes: NOT_DOWNLOADED and updatable gives a hosted download; NOT_DOWNLOADED and not
     * updatable gives a market install; DOWNLOADED_NOT_INSTALLED installs hosted only when
     * updatable; HAS_UPDATE and updatable gives a hosted download; INSTALLED or HAS_UPDATE and not
     * updatable gives a market install; every other case does nothing.
     */
    private void performAction() {
        // For NOT_DOWNLOADED, a non-updatable app skips the inner return and, because this branch
        // of the chain was taken, falls straight through to installFromMarket at the end.
        if (pageState.appData.getState() == AppData.AppState.NOT_DOWNLOADED) {
            if (pageState.appData.isUpdatable()) {
                requestHostedDownload();
                return;
            }
        } else if (pageState.appData.getState() == AppData.AppState.DOWNLOADED_NOT_INSTALLED) {
            // The return runs whether or not the app is updatable, so a non-updatable
            // DOWNLOADED_NOT_INSTALLED app never reaches the market install.
            if (pageState.appData.isUpdatable()) installHosted();
            return;
        } else if (pageState.appData.getState() == AppData.AppState.HAS_UPDATE && pageState.appData.isUpdatable()) {
            requestHostedDownload();
            return;
        } else if (pageState.appData.getState() != AppData.AppState.INSTALLED
                && pageState.appData.getState() != AppData.AppState.HAS_UPDATE || pageState.appData.isUpdatable()) {
            // By Java precedence the condition reads (neither INSTALLED nor HAS_UPDATE) OR
            // updatable; so states such as DOWNLOADING or INSTALLING return here, and only a
            // non-updatable INSTALLED or HAS_UPDATE reaches the market install below.
            return;
        }
        installFromMarket();
    }

    private void showInstallButton() {
        // The button is shown only for an updatable app that is featured or not enabled; in every
        // other case the button is left as the previous bind set it.
        if (pageState.appData.isUpdatable() && (pageState.appData.isFeatured() || !pageState.appData.isEnabled())) {
            showButton(getString(R.string.install));
        }
    }

    private void showUpdateButton() {
        // A non-updatable app offers "check for update", which performAction turns into a market
        // install; an updatable, disabled app offers "update", which performAction turns into a
        // hosted download; an updatable, enabled app leaves the button untouched.
        if (!pageState.appData.isUpdatable()) {
            showButton(getString(R.string.check_for_update));
        } else if (!pageState.appData.isEnabled()) {
            showButton(getString(R.string.update));
        }
    }

    private void installHosted() {
        logger.log(ReportLogger.infoLevel, getClass(), "install hosted");
        viewModel.startInstall();
    }

    private void bindViews() {
        appIcon = findViewById(R.id.application_item_main_icon);
        appName = findViewById(R.id.application_item_name);
        developerText = findViewById(R.id.application_item_vendor);
        actionButton = findViewById(R.id.app_item_button);
        reviewButton = findViewById(R.id.app_review_button);
        ratingLayout = findViewById(R.id.rating_layout);
        starsBar = findViewById(R.id.stars_bar);
        starsText = findViewById(R.id.stars_text);
        disabledRatingText = findViewById(R.id.rating_disabled);
        requiredText = findViewById(R.id.application_required);
        requiredLine = findViewById(R.id.app_required_line);
        screenshotsLine = findViewById(R.id.app_screenshots_line);
        description = findViewById(R.id.app_description);
        installedVersionDetails = findViewById(R.id.installed_version_details);
        screenshotsLayout = findViewById(R.id.app_details_layout);
        versionText = findViewById(R.id.app_version);
        updatedText = findViewById(R.id.app_updated);
        categoriesText = findViewById(R.id.app_categories);
        dividerLine = findViewById(R.id.line);
        // Everything state-dependent starts hidden, so nothing stale shows before the first state
        // arrives; dividerLine is null-checked here and in bindAppData because the layout lookup
        // may return null.
        hideInfoViews();
    }

    private void hideInfoViews() {
        actionButton.setVisibility(View.GONE);
        installedVersionDetails.setVisibility(View.GONE);
        requiredText.setVisibility(View.GONE);
        ratingLayout.setVisibility(View.GONE);
        requiredLine.setVisibility(View.GONE);
        screenshotsLine.setVisibility(View.GONE);
        if (dividerLine != null) dividerLine.setVisibility(View.GONE);
    }

    private void showScreenshots(AppDetails appDetails) {
        // Clearing first keeps repeated binds from stacking duplicate screenshots.
        screenshotsLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (appDetails.getScreenshots() != null) {
            for (Bitmap bitmap : appDetails.getScreenshots()) {
                ViewGroup parent = findViewById(R.id.app_details_group_layout);
                // The group layout is passed only so the inflated view gets correct layout params;
                // attachToRoot is false because the view is added to screenshotsLayout instead.
                ViewGroup viewElement = (LinearLayout) inflater.inflate(R.layout.application_details_group, parent, false);
                ImageView imageView = viewElement.findViewById(R.id.screenshot_image);
                imageView.setImageBitmap(bitmap);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                if (params != null) {
                    // setMargins takes pixels, so this is 10 raw pixels on each side, not
                    // density-scaled units.
                    params.setMargins(10, 10, 10, 10);
                    imageView.setLayoutParams(params);
                }
                screenshotsLayout.addView(viewElement);
            }
        }
        // The screenshot divider appears only when at least one bitmap was added; a null or empty
        // list hides it.
        if (appDetails.getScreenshots() != null && appDetails.getScreenshots().size() != 0) {
            screenshotsLine.setVisibility(View.VISIBLE);
        } else {
            screenshotsLine.setVisibility(View.GONE);
        }
    }

    private void showDownloadOrInstall() {
        // The label matches what performAction will do for NOT_DOWNLOADED: "download" starts a
        // hosted download for updatable apps, and "install" goes to the market otherwise.
        showButton(getString(pageState.appData.isUpdatable() ? R.string.download : R.string.install));
    }

    private void showInstallingButton() {
        if (pageState.appData.isUpdatable()) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(false);
            actionButton.setText(R.string.installing);
        } else {
            // A non-updatable app gets a clickable "check for update", but performAction does
            // nothing for the INSTALLING state.
            showButton(getString(R.string.check_for_update));
        }
    }

    private void onHideDownload(AppDownloadingInfo info, DialogInterface dialog, int which) {
        // Flagging this info object as installing makes updateDownloadDialog dismiss, not reshow,
        // when it is delivered again, so hiding sticks while the download continues.
        info.setInstalling(true);
        dismissDownloadDialog();
    }

    @Override
    public void onChanged(AsyncResult<AppDetailsPageStateData> asyncResult) {
        // A null result has no error code of its own, so it is reported as UNKNOWN_ERROR.
        ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
        if (asyncResult != null) {
            if (asyncResult.isSuccess()) {
                pageState = asyncResult.getData();
                bindState();
                return;
            }
            errorCode = asyncResult.getErrorCode();
        }
        showErrorDialog(errorCode.getErrorMessage(getResources()));
    }

    private void showStateButton(AppData.AppState state) {
        // A null state leaves the button exactly as it was.
        if (state == null) return;
        switch (state) {
            case NOT_DOWNLOADED:
                showDownloadOrInstall();
                break;
            case DOWNLOADING:
                showDownloadingState();
                break;
            case DOWNLOADED_NOT_INSTALLED:
                showInstallButton();
                break;
            case INSTALLING:
                showInstallingButton();
                break;
            case INSTALLED:
                showInstalledState();
                break;
            case HAS_UPDATE:
                showUpdateButton();
                break;
            case NOT_APPLICABLE:
                showDisabledInstall();
                break;
            default:
                // Any unexpected state is logged and the state-dependent views are hidden, so no
                // stale action stays clickable.
                logger.log(ReportLogger.errorLevel, getClass(), "Incorrect application state");
                hideInfoViews();
                break;
        }
    }

    private void showReviewSection(String appId, String appName, AppReviewData reviewData) {
        // Three outcomes: verified and not liked shows the rating block and review button;
        // verified and liked shows only the disabled-rating text; unverified hides both. The
        // review button is visible only in the first case.
        if (reviewData.isVerified()) {
            if (!reviewData.isLiked()) {
                ratingLayout.setVisibility(View.VISIBLE);
                disabledRatingText.setVisibility(View.GONE);
                starsBar.setRating(reviewData.getRating());
                // The count is formatted as a string into the title template, so a review count of
                // 12 fills the placeholder with "12".
                starsText.setText(String.format(getString(R.string.app_details_reviews_title), String.valueOf(reviewData.getReviewCount())));
                starsText.setTextColor(ContextCompat.getColor(this, R.color.primary_blue_color));
                reviewButton.setVisibility(View.VISIBLE);
                reviewButton.setOnClickListener((v) -> openReviewEditor(appId, appName, v));
                ratingLayout.setOnClickListener((v) -> openReviewsList(appId, appName, reviewData, v));
                // A help count above zero switches the label to "edit review"; zero keeps "write
                // review".
                reviewButton.setText(reviewData.getHelpCount() > 0 ?
                        R.string.app_details_edit_review_button :
                        R.string.app_details_write_review_button);
                return;
            } else {
                ratingLayout.setVisibility(View.GONE);
                disabledRatingText.setVisibility(View.VISIBLE);
            }
        } else {
            ratingLayout.setVisibility(View.GONE);
            disabledRatingText.setVisibility(View.GONE);
        }
        reviewButton.setVisibility(View.GONE);
    }

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(R.string.assigned_work_apps_title);

        // Let long titles wrap onto a second line in the system action bar title view
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        // getIdentifier returns 0 when the platform has no such id, in which case the title view
        // is left as is.
        if (actionBarTitleId != 0) {
            TextView actionBarTitle = findViewById(actionBarTitleId);
            if (actionBarTitle != null) {
                actionBarTitle.setSingleLine(false);
                actionBarTitle.setMaxLines(2);
            }
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private Drawable loadAppIcon(AppData appData) {
        // Without a supplied bitmap, the icon of the installed package is used; if that package is
        // not installed, NameNotFoundException falls back to the bundled default icon.
        if (appData.getIcon() == null) {
            try {
                return getPackageManager().getApplicationIcon(appData.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                return ContextCompat.getDrawable(this, R.drawable.icon_application);
            }
        } else {
            return new BitmapDrawable(getResources(), appData.getIcon());
        }
    }

    private void showDisabledInstall() {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setEnabled(false);
        actionButton.setText(R.string.install);
    }

    private void showVersionDetails(AppDetails appDetails, AppData.AppState state) {
        // Version and update details apply only to apps on the device (INSTALLED or HAS_UPDATE);
        // each text line hides itself when its value is missing, and screenshots are refreshed for
        // every state.
        if (state == AppData.AppState.INSTALLED || state == AppData.AppState.HAS_UPDATE) {
            installedVersionDetails.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(appDetails.getSummary())) {
                versionText.setVisibility(View.GONE);
            } else {
                versionText.setVisibility(View.VISIBLE);
                versionText.setText(String.format(getString(R.string.version_details), appDetails.getSummary()));
            }
            if (appDetails.getTitle() != null) {
                updatedText.setVisibility(View.VISIBLE);
                updatedText.setText(String.format(getString(R.string.updated_details), appDetails.getTitle()));
            } else {
                updatedText.setVisibility(View.GONE);
            }
        } else {
            installedVersionDetails.setVisibility(View.GONE);
            versionText.setVisibility(View.GONE);
            updatedText.setVisibility(View.GONE);
        }
        showScreenshots(appDetails);
    }

    private void openReviewsList(String applicationId, String applicationName, AppReviewData reviewData, View view) {
        Intent intent = new Intent(this, AppReviewsListActivity.class);
        intent.putExtra("ApplicationId", applicationId);
        intent.putExtra("ApplicationName", applicationName);
        // The reviews list receives the review data's recommended flag under "ReviewStatusPublic",
        // alongside the same id and name extras the editor uses.
        intent.putExtra("ReviewStatusPublic", reviewData.isRecommended());
        startActivity(intent);
    }

    private void openReviewEditor(String applicationId, String applicationName, View view) {
        Intent intent = new Intent(this, AppReviewActivity.class);
        intent.putExtra("ApplicationId", applicationId);
        intent.putExtra("ApplicationName", applicationName);
        intent.putExtra("LoadOldReview", true);
        // Launching through resultLauncher, rather than startActivity, routes the editor's result
        // back to handleResult.
        resultLauncher.launch(intent);
    }

    private void bindAppData(AppData appData) {
        // The icon is replaced only when a title is present; otherwise the previous drawable
        // stays.
        if (appData.getTitle() != null) {
            appIcon.setImageDrawable(loadAppIcon(appData));
        }
        appName.setText(appData.getTitle());
        developerText.setText(appData.getDownloadUrl());
        if (appData.getVersion() != null) {
            description.setText(appData.getVersion());
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(appData.getDescription())) {
            categoriesText.setVisibility(View.VISIBLE);
            String categories = String.format(getString(R.string.categories_details), appData.getDescription());
            categoriesText.setText(categories);
        } else {
            categoriesText.setVisibility(View.GONE);
        }
        // The "required" label and its line show only for apps that are not selected.
        if (appData.isSelected()) {
            requiredText.setVisibility(View.GONE);
            requiredLine.setVisibility(View.GONE);
        } else {
            requiredText.setVisibility(View.VISIBLE);
            requiredLine.setVisibility(View.VISIBLE);
        }
        if (dividerLine != null) dividerLine.setVisibility(View.VISIBLE);
    }

    private void updateDownloadDialog(AppDownloadingInfo info) {
        // The dialog stays up only while downloading and not yet marked installing; every other
        // combination dismisses it, which is a no-op when none is open.
        if (!info.isInstalling() && info.isDownloading()) {
            showDownloadDialog(info);
        } else {
            dismissDownloadDialog();
        }
    }

    @Override
    protected void showErrorDialog(String message) {
        super.showErrorDialog(message);
        // After an error both observers are detached, so no later emission can rebind the page
        // underneath the error dialog.
        viewModel.getStateLiveData().removeObservers(this);
        viewModel.getDownloadInfo().removeObserver(downloadInfoObserver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults the activity result to cancelled, so a caller sees RESULT_CANCELED unless
        // something later sets a different result.
        setResult(RESULT_CANCELED);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        // The content view must be set before setupActionBar and bindViews, since both look up
        // views by id.
        setContentView(R.layout.application_details);
        setupActionBar();
        bindViews();
        String appId = getIntent().getStringExtra("ApplicationId");
        viewModel = new ViewModelProvider(this, new AppDetailsPageViewModelFactory(getApplication(), appId))
                .get(AppDetailsPageViewModel.class);
        // Observers are tied to this activity's lifecycle, so LiveData delivers only while the
        // activity is started and drops them on destroy.
        viewModel.getStateLiveData().observe(this, this);
        downloadInfoObserver = this::updateDownloadDialog;
        viewModel.getDownloadInfo().observe(this, downloadInfoObserver);
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog's window from outliving the activity
        // that owns it.
        dismissDownloadDialog();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.help_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("HelpPath", "applications_help");
            // CLEAR_TOP with SINGLE_TOP reuses an existing help activity already in the task,
            // rather than stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        }
        if (id == android.R.id.home) {
            // The up arrow simply closes this page; it does not navigate to a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
