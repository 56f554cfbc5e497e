/*
 * Shows the managed app catalog in three ViewPager tabs (all, required, new and updated) with an
 * optional category spinner, and walks the user through installs and uninstalls that need their
 * interaction. Once the service connector attaches, bindServiceListeners requests the catalog, and
 * dataReceiver stores the lists, merges review data into them, builds or updates the views,
 * advances the install state and pushes the lists into the cached tab fragments. An InstallState
 * machine and pending and started queues keyed by profile name drive a confirmation dialog, then
 * one installer or uninstall launch at a time, with onResume stepping to the next item after each
 * return. Lifecycle callbacks re-register broadcast receivers, cancel open dialogs by falling back
 * to TIME_TO_START, and save the tab, category, state and in-progress install so a recreated
 * activity can pick up again.
 */
package com.garrobex.ema.ui.applications;

import app.EmaServiceFacade;
import platform.PlatformManager;

import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.EmaServiceConnector;
import com.garrobex.ema.service.EMAServiceEventReceiver;
import com.garrobex.ema.service.core.applications.AppReviewData2;
import com.garrobex.ema.service.core.applications.ApkFileUtils;
import com.garrobex.ema.service.core.bdmicommand.config.AppInfo;
import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.ui.NavigationBarActivity;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.garrobex.emalib.util.ApplicationPendingAction;
import com.garrobex.emalib.util.CryptoHelper;
import com.garrobex.emalib.util.ErrorCode;
import com.google.android.material.tabs.TabLayout;
import com.brarovia.mobilefusion.client.R;

import emaclient.EmaEventListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import util.PlatformCompat;

import dialogs.AppInstaller;
import dialogs.DialogOptions;
import dialogs.DialogHelper;

import logging.ReportLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Besides being the screen, it receives app taps through onAppSelected, category picks through
 * onCategorySelected and service broadcasts through the EmaEventListener callbacks, of which only
 * onApplicationsChanged and onAppsRequireAttention act.
 */
public class ApplicationsActivity extends NavigationBarActivity implements
        AppInfoListener,
        EmaEventListener, CategorySelectionListener {

    /**
     * Request codes compared in onActivityResult: INSTALL_INTENT runs the follow-up for
     * pendingProfile, and UNINSTALL_INTENT with RESULT_OK restarts the interactive flow.
     */
    private final static int INSTALL_INTENT = 1;
    private final static int UNINSTALL_INTENT = 2;

    private ViewPager viewPager;
    private ApplicationPagerAdapter pagerAdapter;
    private Spinner categorySpinner;
    private ArrayAdapter<String> categoryAdapter;
    private TabLayout tabLayout;
    /**
     * Created by refreshFragments the first time any catalog list is non-empty, registered as an
     * event observer and shared with every tab fragment; it stays null while all lists are empty.
     */
    private ApplicationInstallProgress installProgress;
    /**
     * Set by onServiceAttached; service calls made before that hit a null reference, which each
     * call site catches as NullPointerException and logs.
     */
    private IEMAService emaService;

    private final ReportLogger logger = ReportLogger.getInstance();

    private EmaServiceConnector serviceConnector;
    private EMAServiceEventReceiver serviceEventReceiver;

    /**
     * Read from the catalog bundle; decides whether setupViews wires the spinner and whether
     * refreshFragments refills categoryAdapter.
     */
    private boolean supportsCategories = false;
    /**
     * Category filter passed to the all and required tabs; null until the spinner reports a pick
     * or a saved value is restored.
     */
    private String selectedCategory = null;
    /**
     * Spinner position restored from saved state; -1 means none and is clamped to position 0 when
     * the spinner is built.
     */
    private int selectedIndex = -1;
    /**
     * Guards the one-time view setup and makes reviewReceiver drop results that arrive before the
     * pager exists.
     */
    private boolean viewsInitialized = false;
    /**
     * Current pager page; -1 until a page is chosen, restored or forced to the changed tab by an
     * intent extra.
     */
    private int selectedTabIndex = -1;
    /**
     * Install that was showing progress when state was saved; restored in onCreate and restarted
     * after the catalog loads if isPendingInstallReady confirms it.
     */
    private String appInstallId = null;
    private String appInstallName = null;
    private boolean appInstallHosted = false;
    /**
     * Profile last handed to the uninstaller by startInteractiveUninstall; read and cleared by
     * onActivityResult when the request code is INSTALL_INTENT.
     */
    private ApplicationProfile pendingProfile = null;
    /**
     * Only appended to, in onActivityResult.
     */
    final List<String> installedProfileNames = new ArrayList<>();

    /**
     * Sorted category names from the catalog, replaced as a whole on each load.
     */
    private Set<String> categories = new TreeSet<>();

    /**
     * Catalog lists replaced on each successful load; reviewApps keeps its previous value when a
     * load carries no review key.
     */
    private List<AppReviewData2> requiredApps = new ArrayList<>();
    private List<AppReviewData2> allApps = new ArrayList<>();
    private List<AppReviewData2> reviewApps = new ArrayList<>();
    private List<AppReviewData2> newOrUpdatedApps = new ArrayList<>();
    /**
     * Package names already present on the personal side; onAppSelected uses it to skip the store
     * in a Knox space, and every fragment receives it.
     */
    private List<String> personalInstalledApps = new ArrayList<>();

    /**
     * Activation mode from the catalog; the KNOX_WORK_SPACE_ONLY value keeps Play Store apps out
     * of the required queue, and ManagementModes.isKnoxSpace tests it in onAppSelected.
     */
    String activationType = "";

    /**
     * IDLE does nothing; TIME_TO_START rebuilds the queues and shows the install-all dialog on the
     * next catalog load; INSTALLING and UNINSTALLING make onResume launch the next queued item or
     * switch to the other phase.
     */
    enum InstallState {
        IDLE,
        TIME_TO_START,
        INSTALLING,
        UNINSTALLING
    }

    private InstallState installState = InstallState.IDLE;

    /**
     * Each kind of work has a pending map of items not yet launched and a started map of items
     * already handed to an installer, all keyed by profile name. collectPendingProfiles adds a
     * profile only when it is in neither map, so a launched item is not queued again until
     * resetPendingLists clears both. Required holds Play Store apps; mandatory and optional hold
     * server-hosted APKs split by disposition.
     */
    private final Map<String, ApplicationProfile> pendingRequiredInstalls = new HashMap<>();
    private final Map<String, ApplicationProfile> startedRequiredInstalls = new HashMap<>();

    private final Map<String, ApplicationProfile> pendingMandatoryInstalls = new HashMap<>();
    private final Map<String, ApplicationProfile> startedMandatoryInstalls = new HashMap<>();

    private final Map<String, ApplicationProfile> pendingOptionalInstalls = new HashMap<>();
    private final Map<String, ApplicationProfile> startedOptionalInstalls = new HashMap<>();

    /**
     * Interactive uninstalls, launched one per step by startInteractiveUninstall.
     */
    private final Map<String, ApplicationProfile> pendingInteractiveUninstalls = new HashMap<>();
    private final Map<String, ApplicationProfile> startedInteractiveUninstalls = new HashMap<>();

    /**
     * Set whenever an install or uninstall is launched; onPause consumes it to keep listening for
     * the attention broadcast while another screen is on top.
     */
    boolean installStarted = false;

    /**
     * Passed to the fragments; dataReceiver only ever sets it true, while reviewReceiver sets it
     * from the bundle or false on a null bundle.
     */
    boolean reviewEnabled;

    /**
     * The install-all or uninstall dialog currently shown; onPause cancels it and falls back to
     * TIME_TO_START so it is rebuilt after the next load.
     */
    Dialog activeDialog = null;

    /**
     * Handles the catalog result. All fields are stored before setupViews, because the spinner is
     * only built when supportsCategories is already set and the changed tab title counts
     * newOrUpdatedApps; resumeInstallState follows so the queues are computed from the new
     * allApps.
     */
    final ActionResultReceiver dataReceiver = new ActionResultReceiver() {
        @SuppressLint("NewApi")
        @Override
        protected void onSuccess(Bundle resultData) {
            // Android 13 (TIRAMISU) added the typed getSerializable overload; older releases go
            // through PlatformCompat with unchecked casts.
            int sdkVersion = Build.VERSION.SDK_INT;

            if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                activationType = resultData.getSerializable("activation_type",
                        String.class);
                categories = resultData.getSerializable(
                        "categories", TreeSet.class);
                allApps = resultData.getSerializable(
                        "all_apps", ArrayList.class);
                requiredApps = resultData.getSerializable(
                        "required_apps", ArrayList.class);
                newOrUpdatedApps = resultData.getSerializable(
                        "new_updated_apps", ArrayList.class);
            } else {
                activationType = (String) PlatformCompat.getSerializable(resultData,
                        "activation_type");
                categories = (Set<String>) PlatformCompat.getSerializable(resultData,
                        "categories");
                allApps = (List<AppReviewData2>) PlatformCompat.getSerializable(resultData,
                        "all_apps");
                requiredApps = (List<AppReviewData2>) PlatformCompat.getSerializable(resultData,
                        "required_apps");
                newOrUpdatedApps = (List<AppReviewData2>) PlatformCompat.getSerializable(resultData,
                        "new_updated_apps");
            }

            // A missing key reads as false, which leaves the spinner hidden on first setup.
            supportsCategories = resultData.getBoolean("support_categories");

            // The review list is replaced, and review switched on, only when the key is present;
            // otherwise the previous reviewApps and reviewEnabled stand.
            if (sdkVersion >= Build.VERSION_CODES.TIRAMISU &&
                    resultData.getSerializable("app_catalog_review_key",
                            ArrayList.class) != null) {
                reviewApps = resultData.getSerializable("app_catalog_review_key",
                        ArrayList.class);
                reviewEnabled = true;
            } else if (sdkVersion < Build.VERSION_CODES.TIRAMISU &&
                    PlatformCompat.getSerializable(resultData, "app_catalog_review_key") != null) {
                reviewApps = (List<AppReviewData2>) PlatformCompat.getSerializable(resultData,
                        "app_catalog_review_key");
                reviewEnabled = true;
            }
            personalInstalledApps = resultData.getStringArrayList("personal_side_installed_apps");

            // Copies ratings, review counts and status into the all and changed lists;
            // requiredApps is not merged.
            mergeReviewState(allApps, reviewApps);
            mergeReviewState(newOrUpdatedApps, reviewApps);

            setupViews();
            resumeInstallState();
            refreshFragments();
            dismissProgressDialog();

            // Restarts a saved install as a priority install (third argument true) only when the
            // app is still in the catalog, has no hosted APK path and still has a pending install
            // action.
            if (appInstallId != null && isPendingInstallReady()) {
                installProgress.startInstall(appInstallId, appInstallHosted, true, appInstallName);
            }
        }

        @Override
        protected void onError(ErrorCode errorCode, String message, String[] errorDetails) {
            // Dismisses the loading dialog from onStart so the screen is not left blocked, then
            // reports a generic error.
            dismissProgressDialog();
            Toast.makeText(ApplicationsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Handles the result of the call made with reviewReceiver in bindServiceListeners. When review
     * is enabled and the result is not flagged as cached, the new review list is merged into the
     * all and changed lists and the tabs are redrawn.
     */
    final ActionResultReceiver reviewReceiver = new ActionResultReceiver() {
        @SuppressLint("NewApi")
        @Override
        protected void onSuccess(Bundle resultData) {
            // Before setupViews has run there is no pager adapter for refreshFragments to use, so
            // the result is dropped and the loading dialog is left to dataReceiver.
            if (!viewsInitialized) {
                return;
            }

            if (resultData != null) {
                reviewEnabled = resultData.getBoolean("review_feature_enabled");
                if (reviewEnabled) {
                    // When the result is flagged as cached, nothing is re-read or redrawn.
                    if (!resultData.getBoolean("app_catalog_review_iscached_key")) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            reviewApps = resultData.getSerializable("app_catalog_review_key",
                                    ArrayList.class);
                        } else {
                            reviewApps = (List<AppReviewData2>) PlatformCompat.getSerializable(resultData, "app_catalog_review_key");
                        }
                        mergeReviewState(allApps, reviewApps);
                        mergeReviewState(newOrUpdatedApps, reviewApps);
                        refreshFragments();
                    }
                }
            } else {
                // A null bundle turns review off, but the fragments keep the old flag until the
                // next refreshFragments.
                reviewEnabled = false;
            }

            dismissProgressDialog();
        }

        @Override
        protected void onError(ErrorCode errorCode, String message, String[] errorDetails) {
            dismissProgressDialog();
            Toast.makeText(ApplicationsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Recomputes the queues from allApps: adds newly qualifying profiles, drops pending entries
     * that no longer qualify, and reports whether anything is left to launch; started entries do
     * not count. Example: one mandatory hosted APK and one interactive delete pending gives 1 + 1
     * = 2, so true.
     */
    private boolean hasPendingWork() {
        Map<String, ApplicationProfile> pendingProfiles = collectPendingProfiles();
        removeStaleInstalls(pendingProfiles);
        removeStaleUninstalls();
        return countPendingInstalls() + countPendingUninstalls() > 0;
    }

    /**
     * This callback and the five after it do nothing here and return false.
     */
    @Override
    public boolean onProfilesChanged() {
        return false;
    }

    @Override
    public boolean onCompliance() {
        return false;
    }

    @Override
    public boolean onGoodChanged() {
        return false;
    }

    @Override
    public boolean onUnmanage() {
        return false;
    }

    @Override
    public boolean onUnmanageExitRequired() {
        return false;
    }

    @Override
    public boolean onInstallCerts() {
        return false;
    }

    /**
     * A catalog change triggers a fresh catalog request; returns true.
     */
    @Override
    public boolean onApplicationsChanged() {
        this.bindServiceListeners();
        return true;
    }

    /**
     * Cases fall through with no break: IDLE becomes TIME_TO_START and then requests the catalog
     * just like INSTALLING and UNINSTALLING, so the next load re-evaluates the queues.
     * TIME_TO_START lands in default and does nothing.
     */
    @Override
    public void onAppsRequireAttention(Bundle resultData) {
        switch (this.installState) {
            case IDLE:
                this.installState = InstallState.TIME_TO_START;
            case INSTALLING:
            case UNINSTALLING:
                this.bindServiceListeners();
            default:
                break;
        }
    }

    /**
     * Appends the count in parentheses; for example three changed apps give the new_and_updates
     * text followed by " (3)", and zero gives the bare text.
     */
    private String newAndUpdatesTabTitle() {
        if (newOrUpdatedApps.size() == 0) {
            return this.getResources().getString(R.string.new_and_updates);
        } else {
            return this.getResources().getString(R.string.new_and_updates) +
                    " (" + newOrUpdatedApps.size() + ")";
        }
    }

    private int countPendingUninstalls() {
        return pendingInteractiveUninstalls.size();
    }

    private int countPendingInstalls() {
        return pendingRequiredInstalls.size() + pendingMandatoryInstalls.size() + pendingOptionalInstalls.size();
    }

    /**
     * Case-insensitive match on each item's text, first match wins; no match, or a null category,
     * yields position 0.
     */
    private int findCategoryPosition(Spinner spinner, String category) {
        int index = 0;
        int total = spinner.getCount();
        for (int i = 0; i < total; i++) {
            if (spinner.getItemAtPosition(i) != null &&
                    spinner.getItemAtPosition(i).toString().equalsIgnoreCase(category)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Launches exactly one item, taking required before mandatory before optional; within a queue
     * the pick is the HashMap's first entry, so the order is not defined. The item moves from
     * pending to started before launch, so it is neither queued again nor counted by
     * countPendingInstalls. Required items open the store page; mandatory and optional items
     * install the hosted APK file.
     */
    private void startNextInstall() {
        if (pendingRequiredInstalls.size() > 0) {
            ApplicationProfile nextInstall = pendingRequiredInstalls.entrySet().iterator().next().getValue();
            pendingRequiredInstalls.remove(nextInstall.getProfileName());
            startedRequiredInstalls.put(nextInstall.getProfileName(), nextInstall);
            this.installStarted = true;
            AppInstaller.openMarket(this, nextInstall.getProfileName(), nextInstall.getName());
        } else if (pendingMandatoryInstalls.size() > 0) {
            ApplicationProfile nextInstall = pendingMandatoryInstalls.entrySet().iterator().next().getValue();
            pendingMandatoryInstalls.remove(nextInstall.getProfileName());
            startedMandatoryInstalls.put(nextInstall.getProfileName(), nextInstall);
            this.installStarted = true;
            try {
                AppInstaller.installApk(this, nextInstall.getServerHostedApkFilePath(), nextInstall.getName());
            } catch (java.io.FileNotFoundException e) {
                logger.logException(e);
                DialogHelper.createDefaultDialog(this).setMessage(R.string.error_cannot_find_application).setPositiveButton(R.string.ok, (dialog, which) -> onLoadCatalogRetry(dialog, which)).setCancelable(false).show();
            }
        } else if (pendingOptionalInstalls.size() > 0) {
            ApplicationProfile nextInstall = pendingOptionalInstalls.entrySet().iterator().next().getValue();
            pendingOptionalInstalls.remove(nextInstall.getProfileName());
            startedOptionalInstalls.put(nextInstall.getProfileName(), nextInstall);
            this.installStarted = true;
            try {
                AppInstaller.installApk(this, nextInstall.getServerHostedApkFilePath(), nextInstall.getName());
            } catch (java.io.FileNotFoundException e) {
                logger.logException(e);
                DialogHelper.createDefaultDialog(this).setMessage(R.string.error_cannot_find_application).setPositiveButton(R.string.ok, (dialog, which) -> onLoadCatalogRetryFromInstall(dialog, which)).setCancelable(false).show();
            }
        }
    }

    /**
     * Case-insensitive membership test against the personal-side package list.
     */
    private boolean isPersonalInstalled(String packageName) {
        for (String installed : personalInstalledApps) {
            if (packageName.equalsIgnoreCase(installed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from onResume in INSTALLING: launch the next install if any remain, otherwise switch
     * to the uninstall phase and show its dialog, or go IDLE when both queues are empty.
     */
    private void advanceInstalling(int installs, int uninstalls) {
        if (installs > 0) {
            startNextInstall();
        } else if (uninstalls > 0) {
            this.installState = InstallState.UNINSTALLING;
            showUninstallDialog();
        } else {
            this.installState = InstallState.IDLE;
        }
    }

    /**
     * Called from onResume in UNINSTALLING: launch the next uninstall if any remain, otherwise
     * switch back to the install phase and show its dialog, or go IDLE when both queues are empty.
     */
    private void advanceUninstalling(int installs, int uninstalls) {
        if (uninstalls > 0) {
            startInteractiveUninstall();
        } else if (installs > 0) {
            this.installState = InstallState.INSTALLING;
            showInstallAllDialog();
        } else {
            this.installState = InstallState.IDLE;
        }
    }

    /**
     * Shows the loading dialog and requests the catalog again; dataReceiver dismisses it. If the
     * service is not bound yet, the warning is logged and the dialog stays until a later load
     * finishes.
     */
    private void onLoadCatalogRetry(DialogInterface dialogInterface, int which) {
        showProgressDialog(R.string.loading_wait_dialog_title,
                R.string.loading_wait_dialog_text);
        try {
            emaService.getAppCatalog(dataReceiver);
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Service interface is not bound");
        }
    }

    /**
     * Same reload as onLoadCatalogRetry, offered when an optional hosted APK file is missing.
     */
    private void onLoadCatalogRetryFromInstall(DialogInterface dialog, int which) {
        showProgressDialog(R.string.loading_wait_dialog_title,
                R.string.loading_wait_dialog_text);
        try {
            emaService.getAppCatalog(dataReceiver);
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Service interface is not bound");
        }
    }

    /**
     * Same reload as onLoadCatalogRetry, offered when onAppSelected cannot find the hosted APK
     * file.
     */
    private void onLoadCatalogRetryFromAction(DialogInterface dialog, int which) {
        showProgressDialog(R.string.loading_wait_dialog_title,
                R.string.loading_wait_dialog_text);
        try {
            emaService.getAppCatalog(dataReceiver);
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Service interface is not bound");
        }
    }

    /**
     * Checks whether the install that was in progress before a restart is a pending
     * non-hosted install that should be resumed.
     */
    private boolean isPendingInstallReady() {
        ApplicationProfile pendingAppDetailsProfile = null;

        // No saved install or no catalog means there is nothing to resume.
        if (appInstallId == null || allApps == null) {
            return false;
        }

        for (AppReviewData2 reviewData : this.allApps) {
            ApplicationProfile applicationReviewProfile = reviewData.getProfile();
            if (applicationReviewProfile == null) {
                continue;
            }
            String applicationReviewId = applicationReviewProfile.getProfileName();
            if (applicationReviewId != null && applicationReviewId.equals(appInstallId)) {
                pendingAppDetailsProfile = reviewData.getProfile();
                break;
            }
        }

        // The app has left the catalog, so the saved id is dropped and later loads do not try it
        // again.
        if (pendingAppDetailsProfile == null) {
            appInstallId = null;
            return false;
        }

        // A non-empty hosted path rules the app out; otherwise it qualifies only with
        // PENDING_INSTALL_PRIORITY or PENDING_INSTALL.
        return !TextUtils.isEmpty(pendingAppDetailsProfile.getServerHostedApkFilePath()) ? false :
                pendingAppDetailsProfile.getPendingAction() == ApplicationPendingAction.PENDING_INSTALL_PRIORITY ||
                        pendingAppDetailsProfile.getPendingAction() == ApplicationPendingAction.PENDING_INSTALL;
    }

    /**
     * Scans allApps once and returns every profile that qualifies for an interactive install under
     * the first two rules, while adding newly qualifying profiles to the matching pending queues.
     * The returned map is what removeStaleInstalls keeps; uninstalls are never in it.
     */
    private Map<String, ApplicationProfile> collectPendingProfiles() {
        Map<String, ApplicationProfile> pending = new HashMap<>();
        for (AppReviewData2 reviewData : this.allApps) {
            ApplicationProfile profile = reviewData.getProfile();
            String profileName = profile.getProfileName();
            // Rule 1: mandatory Play Store apps that need user interaction go to the required
            // queue. This is skipped for KNOX_WORK_SPACE_ONLY activation and for profiles
            // DialogHelper.isProfileAllowed accepts.
            if (profile.getPendingAction() != ApplicationPendingAction.PENDING_DELETE &&
                    AppInfo.AppType.MANDATORY.isAppType(profile.getDisposition()) &&
                    ApkFileUtils.isPlayStoreUrl(profile.getUri())) {
                if (profile.getInstallRequiresUserInteraction() &&
                        !"KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(this.activationType) &&
                        !DialogHelper.isProfileAllowed(profile)) {
                    pending.put(profileName, profile);
                    // Profiles already pending or already launched are left alone, so repeated
                    // scans neither duplicate nor relaunch work.
                    if (pendingRequiredInstalls.get(profileName) == null &&
                            startedRequiredInstalls.get(profileName) == null) {
                        pendingRequiredInstalls.put(profileName, profile);
                    }
                }
            }
            // Rule 2: a non-Play-Store app that needs user interaction and has a non-empty hosted
            // APK path goes to the mandatory or optional queue by disposition, when
            // DialogHelper.isProfileAllowed rejects it or its status is
            // INSTALLED_UPGRADE_AVAILABLE.
            if (profile.getPendingAction() != ApplicationPendingAction.PENDING_DELETE &&
                    !ApkFileUtils.isPlayStoreUrl(profile.getUri()) &&
                    profile.getInstallRequiresUserInteraction() &&
                    !TextUtils.isEmpty(profile.getServerHostedApkFilePath()) &&
                    (!DialogHelper.isProfileAllowed(profile) ||
                            profile.getStatus() == ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE)) {
                pending.put(profileName, profile);
                if (AppInfo.AppType.MANDATORY.isAppType(profile.getDisposition())) {
                    if (this.pendingMandatoryInstalls.get(profileName) == null &&
                            startedMandatoryInstalls.get(profileName) == null) {
                        this.pendingMandatoryInstalls.put(profileName, profile);
                    }
                } else {
                    if (pendingOptionalInstalls.get(profileName) == null &&
                            startedOptionalInstalls.get(profileName) == null) {
                        pendingOptionalInstalls.put(profileName, profile);
                    }
                }
            }
            // Rule 3: an interactive delete is queued only for special apps. removeStaleUninstalls
            // keeps an entry on a looser test that does not check isProfileAllowed.
            if (profile.getPendingAction() == ApplicationPendingAction.PENDING_DELETE) {
                if (profile.getUninstallRequiresUserInteraction() &&
                        DialogHelper.isProfileAllowed(profile)) {
                    if (pendingInteractiveUninstalls.get(profileName) == null &&
                            startedInteractiveUninstalls.get(profileName) == null) {
                        pendingInteractiveUninstalls.put(profileName, profile);
                    }
                }
            }
        }
        return pending;
    }

    /**
     * Appends display names, not profile keys, in the map's iteration order.
     */
    private void addProfileNames(List<String> names, Map<String, ApplicationProfile> profiles) {
        for (Map.Entry<String, ApplicationProfile> entry : profiles.entrySet()) {
            names.add(entry.getValue().getName());
        }
    }

    /**
     * Clears activeDialog before cancelling so onPause does not treat it as interrupted, then
     * launches the first install; the state stays INSTALLING so onResume continues the queue.
     */
    private void onInstallAllConfirmed(DialogInterface dialogInterface, int which) {
        this.activeDialog = null;
        dialogInterface.cancel();
        startNextInstall();
    }

    /**
     * Closing ends the flow: in IDLE onResume launches nothing until something sets TIME_TO_START
     * again.
     */
    private void onInstallAllDismissed(DialogInterface dialogInterface, int which) {
        this.installState = InstallState.IDLE;
        this.activeDialog = null;
        dialogInterface.cancel();
    }

    /**
     * Launches the first uninstall; the UNINSTALLING state makes onResume continue with the rest.
     */
    private void onUninstallConfirmed(DialogInterface dialogInterface, int which) {
        this.activeDialog = null;
        dialogInterface.cancel();
        startInteractiveUninstall();
    }

    /**
     * Called by the connector once the service is available; the reference must be stored before
     * bindServiceListeners for the catalog request to reach the service.
     */
    private void onServiceAttached(IEMAService emaService) {
        this.emaService = emaService;
        this.bindServiceListeners();
    }

    /**
     * Requests the catalog into dataReceiver and passes reviewReceiver to the service's cancel
     * call. While emaService is still null the NullPointerException is caught and logged, so both
     * requests are skipped.
     */
    private void bindServiceListeners() {
        try {
            emaService.getAppCatalog(dataReceiver);
            emaService.cancel(reviewReceiver);
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Service interface is not bound");
        }
    }

    /**
     * Clears started as well as pending maps, so every still-qualifying profile is queued afresh,
     * including ones launched earlier; returns whether any work results.
     */
    private boolean resetPendingLists() {
        pendingRequiredInstalls.clear();
        startedRequiredInstalls.clear();
        pendingMandatoryInstalls.clear();
        startedMandatoryInstalls.clear();
        pendingOptionalInstalls.clear();
        startedOptionalInstalls.clear();
        pendingInteractiveUninstalls.clear();
        startedInteractiveUninstalls.clear();
        return hasPendingWork();
    }

    /**
     * Refreshes the content in the list fragments with the data from the fetched service data
     */
    private void refreshFragments() {
        // The progress helper is created once, only after some list has content, and uses the
        // current emaService; it stays registered until onDestroy.
        if (installProgress == null && (!this.requiredApps.isEmpty() ||
                !this.allApps.isEmpty() || !this.newOrUpdatedApps.isEmpty())) {
            installProgress = new ApplicationInstallProgress(this, null, this.emaService);
            EmaServiceFacade.getInstance().registerEventObserver(installProgress);
        }

        // Refills the spinner items from the sorted set on each load.
        if (supportsCategories && categoryAdapter != null) {
            categoryAdapter.clear();
            this.categoryAdapter.addAll(categories);
            this.categoryAdapter.notifyDataSetChanged();
        }

        // Only fragments the pager adapter has cached are updated; the all and required tabs get
        // the category filter, while the changed tab gets its list unfiltered.
        Fragment f = this.pagerAdapter.getCachedFragment(ApplicationFilter.ALL.getValue());
        if (f instanceof ApplicationListFragment) {
            ((ApplicationListFragment)f).showApplications(supportsCategories,
                    selectedCategory, allApps, categories, installProgress,
                    this.reviewEnabled, this.activationType, this.personalInstalledApps);
        }

        f = this.pagerAdapter.getCachedFragment(ApplicationFilter.REQUIRED.getValue());
        if (f instanceof ApplicationListFragment) {
            ((ApplicationListFragment)f).showApplications(supportsCategories,
                    selectedCategory, requiredApps, categories, installProgress,
                    this.reviewEnabled, this.activationType, this.personalInstalledApps);
        }

        f = this.pagerAdapter.getCachedFragment(ApplicationFilter.CHANGED.getValue());
        if (f instanceof ApplicationListFragment) {
            ((ApplicationListFragment)f).showAllApplications(newOrUpdatedApps, installProgress,
                    this.reviewEnabled, this.activationType, this.personalInstalledApps);
        }

        // While the changed tab is current, each changed app is passed to markAsSeen on every
        // refresh.
        if (selectedTabIndex == ApplicationFilter.CHANGED.getValue()) {
            for (AppReviewData2 appReviewData : newOrUpdatedApps) {
                markAsSeen(appReviewData.getProfile());
            }
        }
    }

    /**
     * Keeps a pending uninstall only while its profile is still PENDING_DELETE and needs user
     * interaction. Example: queue {A, B} with only B still marked; the first scan removes A and
     * restarts, the second finds nothing and ends.
     */
    private void removeStaleUninstalls() {
        Map<String, ApplicationProfile> marked = new HashMap<>();
        for (AppReviewData2 reviewData : this.allApps) {
            ApplicationProfile profile = reviewData.getProfile();
            String profileName = profile.getProfileName();
            if (profile.getPendingAction() == ApplicationPendingAction.PENDING_DELETE &&
                    profile.getUninstallRequiresUserInteraction()) {
                marked.put(profileName, profile);
            }
        }
        // Removal restarts the scan so the map is not modified while it is being iterated.
        boolean unmarked;
        do {
            unmarked = false;
            for (Map.Entry<String, ApplicationProfile> entry : pendingInteractiveUninstalls.entrySet()) {
                String key = entry.getKey();
                if (marked.get(key) == null) {
                    unmarked = true;
                    pendingInteractiveUninstalls.remove(key);
                    break;
                }
            }
        } while (unmarked);
    }

    /**
     * Drops pending installs whose key is missing from the map returned by collectPendingProfiles;
     * the started maps are not pruned.
     */
    private void removeStaleInstalls(Map<String, ApplicationProfile> pending) {
        // Removal restarts the scan so the map is not modified while it is being iterated.
        boolean unmarked;
        do {
            unmarked = false;
            for (Map.Entry<String, ApplicationProfile> entry : pendingRequiredInstalls.entrySet()) {
                String key = entry.getKey();
                if (pending.get(key) == null) {
                    unmarked = true;
                    pendingRequiredInstalls.remove(key);
                    break;
                }
            }
        } while (unmarked);
        do {
            unmarked = false;
            for (Map.Entry<String, ApplicationProfile> entry : pendingMandatoryInstalls.entrySet()) {
                String key = entry.getKey();
                if (pending.get(key) == null) {
                    unmarked = true;
                    pendingMandatoryInstalls.remove(key);
                    break;
                }
            }
        } while (unmarked);
        do {
            unmarked = false;
            for (Map.Entry<String, ApplicationProfile> entry : pendingOptionalInstalls.entrySet()) {
                String key = entry.getKey();
                if (pending.get(key) == null) {
                    unmarked = true;
                    pendingOptionalInstalls.remove(key);
                    break;
                }
            }
        } while (unmarked);
    }

    /**
     * Applies the restored or intent-requested tab; -1 leaves the pager on its first page.
     */
    private void selectPendingTab() {
        if (selectedTabIndex != -1) {
            TabLayout.Tab tab = this.tabLayout.getTabAt(selectedTabIndex);
            if (tab != null) {
                tab.select();
            }
        }
    }

    /**
     * Only profiles flagged new are reported: the profile name goes to the service's verifyCode
     * with a receiver that only logs the outcome.
     */
    private void markAsSeen(ApplicationProfile app) {
        if (app.getIsNew()) {
            ActionResultReceiver receiver = new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle resultData) {
                    ReportLogger.getInstance().log(ReportLogger.debugLevel, ApplicationsActivity.class,
                            "The status has been updated after application list is seen");
                }

                @Override
                protected void onError(ErrorCode errorCode, String message, String[] errorDetails) {
                    ReportLogger.getInstance().log(ReportLogger.errorLevel, ApplicationsActivity.class,
                            "Updating application seen status with error " + message);
                }
            };

            try {
                emaService.verifyCode(app.getProfileName(), receiver);
            } catch (RemoteException | NullPointerException e) {
                ReportLogger.getInstance().log(ReportLogger.errorLevel, ApplicationDetailsPage.class,
                        "Service interface fails to bind");
            }
        }
    }

    /**
     * Builds the spinner, tabs and pager once; later catalog loads only refresh the changed tab's
     * title, whose count may have changed.
     */
    private void setupViews() {
        if (viewsInitialized) {
            this.pagerAdapter.updateTitle(ApplicationFilter.CHANGED.getValue(), newAndUpdatesTabTitle());
            return;
        }

        if (this.supportsCategories) {
            this.categorySpinner = this.findViewById(R.id.spinner);
            this.categoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
            this.categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.categorySpinner.setPrompt(getResources().getString(R.string.categories));
            this.categorySpinner.setAdapter(new HeaderSpinnerAdapter(this.categoryAdapter, R.layout.category_spinner_title, this));
            this.categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A null selection falls back to the all_categories label; each pick redraws
                    // the tabs with the new filter.
                    selectedCategory = (categorySpinner.getSelectedItem() != null) ? categorySpinner.getSelectedItem().toString() : getResources().getString(R.string.all_categories);
                    refreshFragments();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the saved position, clamping -1 to 0, and hides the spinner on the changed
            // tab, whose list ignores categories.
            categorySpinner.setSelection(Math.max(selectedIndex, 0));
            categorySpinner.setVisibility(selectedTabIndex == ApplicationFilter.CHANGED.getValue() ? View.GONE : View.VISIBLE);
        } else {
            // Without category support the spinner is looked up only to be hidden.
            this.categorySpinner = this.findViewById(R.id.spinner);
            categorySpinner.setVisibility(View.GONE);
        }

        // Titles are listed as all, required, changed; pager positions are compared with
        // ApplicationFilter values elsewhere in this class, so this order and those values go
        // together.
        ArrayList<String> tabs = new ArrayList<>();
        tabs.add(getResources().getString(R.string.all));
        tabs.add(getResources().getString(R.string.required));
        tabs.add(newAndUpdatesTabTitle());

        tabLayout = findViewById(R.id.tabs);

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ApplicationPagerAdapter(getSupportFragmentManager(), tabs);

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        selectPendingTab();

        // A limit equal to the number of filters keeps every page alive, so refreshFragments can
        // reach each cached fragment.
        viewPager.setOffscreenPageLimit(ApplicationFilter.values().length);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Tracking the page lets refreshFragments mark changed apps as seen and lets
                // onSaveInstanceState keep the tab.
                selectedTabIndex = position;
                if (supportsCategories && categorySpinner != null) {
                    categorySpinner.setVisibility(position == ApplicationFilter.CHANGED.getValue() ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // An intent asking for the changed tab overrides the tab chosen by selectPendingTab.
        handleTabIntent(getIntent());

        viewsInitialized = true;
    }

    /**
     * Also used from onNewIntent; before setupViews the pager is null and the request is ignored.
     */
    private void handleTabIntent(Intent controlIntent) {
        if (viewPager != null && controlIntent != null && controlIntent.getBooleanExtra("showChangeTabExtra", false)) {
            viewPager.setCurrentItem(ApplicationFilter.CHANGED.getValue());
        }
    }

    /**
     * Passes View.GONE to the status bar from PlatformManager first. With no installs queued it
     * moves straight to the uninstall phase; otherwise it lists each queued install's name under
     * the apps_to_install_message text. The dialog is not cancelable, so back does not dismiss it
     * and one of its two buttons decides.
     */
    private void showInstallAllDialog() {
        PlatformManager.getInstance().getUiManager().getStatusBar().setVisibility(null, View.GONE);

        if (countPendingInstalls() == 0) {
            installState = InstallState.UNINSTALLING;
            showUninstallDialog();
        } else {
            List<String> appNames = new ArrayList<>();
            addProfileNames(appNames, pendingRequiredInstalls);
            addProfileNames(appNames, pendingMandatoryInstalls);
            addProfileNames(appNames, pendingOptionalInstalls);

            StringBuilder message = new StringBuilder();
            message.append(getResources().getString(R.string.apps_to_install_message));
            message.append("\n");

            for (String name : appNames) {
                message.append("\n- ");
                message.append(name);
            }

            AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this);
            builder.setCancelable(false);
            builder.setMessage(message.toString());
            builder.setPositiveButton(R.string.install_all_button, (dialog, which) -> onInstallAllConfirmed(dialog, which));
            builder.setNegativeButton(R.string.close_button, (dialog, which) -> onInstallAllDismissed(dialog, which));
            this.activeDialog = builder.create();
            this.activeDialog.show();
        }
    }

    /**
     * With nothing to uninstall the flow ends in IDLE; otherwise the single OK button starts the
     * uninstalls, so the user cannot decline them in this dialog.
     */
    private void showUninstallDialog() {
        if (countPendingUninstalls() == 0) {
            installState = InstallState.IDLE;
        } else {
            List<String> appNames = new ArrayList<>();
            addProfileNames(appNames, pendingInteractiveUninstalls);

            StringBuilder message = new StringBuilder();
            message.append(getResources().getString(R.string.app_interactive_uninstallation_dialog_message));
            message.append("\n");

            for (String name : appNames) {
                message.append("\n- ");
                message.append(name);
            }

            AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this);
            builder.setCancelable(false);
            builder.setMessage(message.toString());
            builder.setPositiveButton(R.string.ok, (dialog, which) -> onUninstallConfirmed(dialog, which));
            this.activeDialog = builder.create();
            this.activeDialog.show();
        }
    }

    /**
     * Runs after each catalog load. TIME_TO_START rebuilds the queues from scratch and starts the
     * flow if there is work; mid-flow only the queues are refreshed so that onResume sees current
     * counts, and no dialog is shown.
     */
    private void resumeInstallState() {
        switch (this.installState) {
            case TIME_TO_START:
                if (resetPendingLists()) {
                    this.installState = InstallState.INSTALLING;
                    showInstallAllDialog();
                } else {
                    this.installState = InstallState.IDLE;
                }
                break;
            case INSTALLING:
            case UNINSTALLING:
                hasPendingWork();
                break;
            default:
                break;
        }
    }

    /**
     * Chooses how to install a tapped app. Interactive hosted apps with a file path install the
     * APK directly; interactive store apps open the store page unless, in a Knox space, the
     * package is already on the personal side. All other cases, including an interactive hosted
     * app with an empty path, fall to installProgress.startInstall, with priority when the action
     * is PENDING_INSTALL_PRIORITY.
     */
    @Override
    public void onAppSelected(AppInfo appInfo) {
        logger.log(ReportLogger.infoLevel, this.getClass(), "OnButtonInstallClicked");
        boolean requiresInteraction = appInfo.getInstallRequiresUserInteraction();
        boolean installed = false;
        if (requiresInteraction) {
            if (appInfo.isAppHosted()) {
                String filePath = appInfo.getServerHostedApkFilePath();
                if (!TextUtils.isEmpty(filePath)) {
                    String hash = new CryptoHelper().computeSha512(filePath);
                    // The hash and file size are only logged, and only when the hash could be
                    // computed; the install goes ahead either way.
                    if (hash != null) {
                        final File file = new File(filePath);
                        final long fileLength = file.length();

                        logger.log(ReportLogger.debugLevel, getClass(),
                                "App <" + appInfo.getName() + "> is about to be installed manually; SHA-512 hash is: " + hash +
                                        "; length=" + fileLength + "; file path is: <" + filePath + ">");
                    }
                    try {
                        AppInstaller.installApk(this, appInfo.getServerHostedApkFilePath(), appInfo.getName());
                        installed = true;
                    } catch (java.io.FileNotFoundException e) {
                        logger.logException(e);
                        DialogHelper.createDefaultDialog(this).setMessage(R.string.error_cannot_find_application).setPositiveButton(R.string.ok, (dialog, which) -> onLoadCatalogRetryFromAction(dialog, which)).setCancelable(false).show();
                        // Returning skips the startInstall fallback, since installed is still
                        // false here.
                        return;
                    }
                }
            } else if (!ManagementModes.isKnoxSpace(activationType) || !isPersonalInstalled(appInfo.getId())) {
                // In a Knox space an app already installed on the personal side skips the store
                // and goes through startInstall instead.
                AppInstaller.openMarket(this, appInfo.getId(), appInfo.getName());
                installed = true;
            }
        }
        if (!installed) {
            installProgress.startInstall(appInfo.getId(), appInfo.isAppHosted(), appInfo.getPendingAction() == ApplicationPendingAction.PENDING_INSTALL_PRIORITY, appInfo.getName());
        }
    }

    /**
     * Moves the spinner to the matching category; when the position changes, the spinner's
     * listener updates selectedCategory and redraws the tabs.
     */
    @Override
    public void onCategorySelected(String category) {
        this.categorySpinner.setSelection(findCategoryPosition(categorySpinner, category));
    }

    /**
     * Launches one uninstall, the HashMap's first entry, moving it to the started map and keeping
     * it in pendingProfile for onActivityResult; does nothing when the queue is empty.
     */
    private void startInteractiveUninstall() {
        if (pendingInteractiveUninstalls.size() > 0) {
            ApplicationProfile profile = pendingInteractiveUninstalls.entrySet().iterator().next().getValue();
            pendingInteractiveUninstalls.remove(profile.getProfileName());
            startedInteractiveUninstalls.put(profile.getProfileName(), profile);
            this.pendingProfile = profile;
            this.installStarted = true;
            AppInstaller.uninstallProfile(this, profile);
        }
    }

    /**
     * For each review entry with a profile, copies rating, review count and status into the first
     * app with the same profile name; apps without a review entry keep their values. Cost grows
     * with the product of the two list sizes.
     */
    private void mergeReviewState(List<AppReviewData2> appList, List<AppReviewData2> reviewApps) {
        for (AppReviewData2 reviewApp : reviewApps) {
            if (reviewApp.getProfile() != null) {
                for (AppReviewData2 app : appList) {
                    if (app.getProfile().getProfileName().equals(reviewApp.getProfile().getProfileName())) {
                        app.setRating(reviewApp.getRating());
                        app.setNumReviews(reviewApp.getNumReviews());
                        app.setStatus(reviewApp.getStatus());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts the service connection, whose callback later triggers the first catalog load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.serviceConnector = EmaServiceConnector.create(getApplication());
        this.serviceConnector.connect(emaService -> onServiceAttached(emaService));

        // A fresh launch starts in TIME_TO_START so the first catalog load checks for interactive
        // work.
        if (savedInstanceState == null) {
            this.installState = InstallState.TIME_TO_START;
        }

        this.selectedIndex = -1;
        this.selectedTabIndex = -1;

        if (savedInstanceState != null) {
            this.installState = InstallState.valueOf(savedInstanceState.getString("installState", "IDLE"));
            // INSTALLING and UNINSTALLING fall through to TIME_TO_START, so a recreated activity
            // rebuilds its queues and asks again instead of resuming mid-flow; the queues
            // themselves are not saved.
            switch(this.installState) {
                case INSTALLING:
                case UNINSTALLING:
                    this.installState = InstallState.TIME_TO_START;
                default:
                    break;
            }
            this.selectedIndex = savedInstanceState.getInt("selectedIndexExtra", -1);
            this.selectedCategory = savedInstanceState.getString("selectedCategoryExtra");
            this.appInstallId = savedInstanceState.getString("appInstallId", null);
            this.appInstallHosted = savedInstanceState.getBoolean("appInstallHosted", false);
            this.appInstallName = savedInstanceState.getString("appInstallName", null);
            this.selectedTabIndex = savedInstanceState.getInt("selectedTabIndex", -1);
            this.installStarted = savedInstanceState.getBoolean("installUninstallFlag", false);
        }

        // TAB_TO_SHOW equal to NEW forces the changed tab and overrides a restored tab; other
        // values are ignored.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            String selectedTabName = bundle.getString("TAB_TO_SHOW");

            if (!TextUtils.isEmpty(selectedTabName)) {
                if (selectedTabName.equals("NEW")) {
                    this.selectedTabIndex = ApplicationFilter.CHANGED.getValue();
                }
            }
        }
    }

    /**
     * Returns non-cancelable options carrying this screen's title, the applications layout
     * resource and the applications_help subtitle key.
     */
    @Override
    protected DialogOptions getNavConfig() {
        DialogOptions options = new DialogOptions();
        options.setMessageResId(R.layout.applications);
        options.setSubtitle("applications_help");
        options.setTitleResId(R.string.assigned_work_apps_title);
        options.setCancelable(false);
        return options;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For INSTALL_INTENT with a remembered profile, records its name, asks the service to
        // installApk it when DialogHelper.isProfileAllowed accepts it, and clears pendingProfile;
        // the result code is not checked.
        if (requestCode == INSTALL_INTENT && pendingProfile != null) {
            String profileName = pendingProfile.getProfileName();
            installedProfileNames.add(profileName);

            if (DialogHelper.isProfileAllowed(pendingProfile)) {
                try {
                    this.emaService.installApk(profileName);
                } catch (RemoteException | NullPointerException e) {
                    logger.log(ReportLogger.warningLevel, getClass(), "Service interface fails to bind");
                }
            }
            pendingProfile = null;
        }

        // A successful uninstall sends the flow back to TIME_TO_START, so the next catalog load
        // rebuilds the queues.
        if (requestCode == UNINSTALL_INTENT && resultCode == Activity.RESULT_OK) {
            this.installState = InstallState.TIME_TO_START;
        }
    }

    /**
     * A new intent restarts the interactive flow and may switch to the changed tab.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.installState = InstallState.TIME_TO_START;
        handleTabIntent(intent);
    }

    /**
     * Drops the receiver registered in onResume. If work was just launched, a receiver for the
     * attention broadcast alone is kept while paused, so that broadcast can still reach
     * onAppsRequireAttention while another screen is on top.
     */
    @Override
    public void onPause() {
        if (this.serviceEventReceiver != null) {
            this.serviceEventReceiver.unregister();
            this.serviceEventReceiver = null;
        }

        if (this.installStarted) {
            this.installStarted = false;
            serviceEventReceiver = new EMAServiceEventReceiver(getApplicationContext(), this, Collections.singletonList("ACTION.APPS.REQUIRE.ATTENTION"));
        }

        // An open install or uninstall dialog is cancelled instead of left behind, and
        // TIME_TO_START makes the next load show it again with fresh queues.
        if (this.activeDialog != null) {
            this.activeDialog.cancel();
            this.activeDialog = null;
            this.installState = InstallState.TIME_TO_START;
        }

        super.onPause();
    }

    /**
     * Re-registers for both broadcasts, requests the catalog and then continues an ongoing flow
     * using the queue sizes as they stand now; the catalog result refreshes the queues separately
     * through resumeInstallState.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (this.serviceEventReceiver != null) {
            this.serviceEventReceiver.unregister();
            this.serviceEventReceiver = null;
        }

        serviceEventReceiver = new EMAServiceEventReceiver(getApplicationContext(), this,
                Arrays.asList("ACTION.APPLICATIONS_CHANGED",
                        "ACTION.APPS.REQUIRE.ATTENTION"));

        bindServiceListeners();

        int installs = countPendingInstalls();
        int uninstalls = countPendingUninstalls();

        // TIME_TO_START and IDLE wait for the catalog result instead of acting here.
        switch (this.installState) {
            case INSTALLING:
                advanceInstalling(installs, uninstalls);
                break;
            case UNINSTALLING:
                advanceUninstalling(installs, uninstalls);
                break;
            default:
                break;
        }
    }

    /**
     * Stops progress events and closes their dialog, unregisters the broadcast receiver,
     * disconnects from the service, then closes the loading dialog.
     */
    @Override
    protected void onDestroy() {
        if (this.installProgress != null) {
            EmaServiceFacade.getInstance().unregisterEventObserver(this.installProgress);
            this.installProgress.dismissDialog();
        }

        if (this.serviceEventReceiver != null) {
            this.serviceEventReceiver.unregister();
            this.serviceEventReceiver = null;
        }

        this.serviceConnector.disconnect();

        dismissProgressDialog();

        super.onDestroy();
    }

    /**
     * installStarted is saved under the installUninstallFlag key; the install fields are written
     * only while installProgress holds an app id, and isDownloading is saved as the hosted flag
     * that onCreate restores.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (this.categorySpinner != null) {
            outState.putInt("selectedIndexExtra", this.categorySpinner.getSelectedItemPosition());
        }

        outState.putString("selectedCategoryExtra", this.selectedCategory);
        outState.putInt("selectedTabIndex", this.selectedTabIndex);
        outState.putBoolean("installUninstallFlag", ApplicationsActivity.this.installStarted);
        outState.putString("installState", this.installState.toString());

        if (this.installProgress != null && this.installProgress.getApplicationId() != null) {
            outState.putString("appInstallId", this.installProgress.getApplicationId());
            outState.putBoolean("appInstallHosted", this.installProgress.isDownloading());
            outState.putString("appInstallName", this.installProgress.getApplicationName());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The loading dialog shown on each start is dismissed by either receiver's success or error
     * callback, or in onDestroy.
     */
    @Override
    protected void onStart() {
        super.onStart();
        showProgressDialog(R.string.loading_wait_dialog_title, R.string.loading_wait_dialog_text);
    }

}
