/*
 * Turns AppReviewData2 entries into application_item rows with an icon, a name, a vendor, an
 * optional rating and a status area. getView builds an AppInfo for each row, fills the common
 * views, and then calls bindStatus. bindStatus resets the status views and shows, depending on the
 * app's state, installed or downloading text, a version, or an install or update button. The
 * button hands the row's AppInfo to the AppInfoListener given at construction. Tapping the rest of
 * the row starts ApplicationDetailsPage through openDetails, with the row's details as extras.
 */
package com.garrobex.ema.ui.applications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garrobex.ema.service.core.applications.AppReviewData2;
import com.garrobex.ema.service.core.applications.ApkFileUtils;
import com.garrobex.ema.service.core.bdmicommand.config.AppInfo;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.garrobex.emalib.util.ApplicationPendingAction;
import com.brarovia.mobilefusion.client.R;

import java.util.List;
import java.util.Locale;

import app.ServiceContainer;
import dialogs.DialogHelper;

public class ApplicationItemAdapter extends BaseAdapter {
    private final List< AppReviewData2> applications;
    private final Context context;
    private final int layoutId = R.layout.application_item;
    private final AppInfoListener listener;
    private final LayoutInflater inflater;
    private final boolean reviewsSupported;


    public ApplicationItemAdapter(AppInfoListener listener, List< AppReviewData2> applications, Context context, boolean isReviewSupported, String groupId) {
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.applications = applications;
        this.context = context;
        this.reviewsSupported = isReviewSupported;
    }

    @Override
    public int getCount() {
        return applications.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null for every position, so row data is reachable only through
        // applications.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void showInstalledStatus(View view) {
        TextView install = view.findViewById(R.id.application_item_installed);
        install.setText(R.string.installed);
        install.setVisibility(View.VISIBLE);
    }

    private void showInstallButton(View view) {
        Button button = view.findViewById(R.id.application_item_button);
        button.setText(R.string.install);
        button.setVisibility(View.VISIBLE);
    }

    private void showUpdateButton(View view) {
        Button button = view.findViewById(R.id.application_item_button);
        button.setText(R.string.update);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty version leaves the version view as it is, which is hidden after
     * hideStatusViews; otherwise the R.string.version pattern is filled with the version, such as
     * "2.1".
     */
    private void showVersion(View view, ViewGroup parent, String version) {
        if (!TextUtils.isEmpty(version)) {
            TextView appVersionView = view.findViewById(R.id.application_item_version);
            appVersionView.setText(String.format(Locale.getDefault(),
                    parent.getResources().getString(R.string.version), version));
            appVersionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The show helpers only make views visible, so this reset must run first on each bind or a
     * recycled row would keep an earlier app's button or text.
     */
    private void hideStatusViews(View view) {
        Button button = view.findViewById(R.id.application_item_button);
        button.setVisibility(View.GONE);
        TextView installedTv = view.findViewById(R.id.application_item_installed);
        installedTv.setVisibility(View.GONE);
        TextView version = view.findViewById(R.id.application_item_version);
        version.setVisibility(View.GONE);
    }

    private void showDownloadingStatus(View view) {
        TextView install = (TextView) view.findViewById(R.id.application_item_installed);
        install.setText(R.string.downloading);
        install.setVisibility(View.VISIBLE);
    }

    // Shows the status text or the install/update button that fits the application's state.
    void bindStatus(View view, ViewGroup parent, AppInfo app) {
        hideStatusViews(view);

        // The direct-boot management type is read from the database on each bind; calling equals
        // on the constant also handles a null value.
        boolean isKnoxWorkspace = "KNOX_WORK_SPACE_ONLY".equals(ServiceContainer.getInstance().getDb().getDirectBootManagementType());
        boolean isDelete = app.getPendingAction() == ApplicationPendingAction.PENDING_DELETE;
        // disableActions is checked only in the Play Store branch. In the URL branch a pending
        // delete returns early on its own, and the Knox flag plays no part there.
        boolean disableActions = isKnoxWorkspace || isDelete;
        boolean installInteractive = app.getInstallRequiresUserInteraction();
        boolean isApplicationUrl = !ApkFileUtils.isPlayStoreUrl(app.getUri());
        app.isMandatory();
        boolean hostedApk = !TextUtils.isEmpty(app.getServerHostedApkFilePath());
        boolean updateAvailable = app.getStatus() == ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE;
        boolean installed = app.getStatus() == ApplicationInstallStatus.INSTALLED;
        // When the status is not INSTALLED, DialogHelper.isProfileAllowed decides, using a fresh profile with the
        // same id and personal-side flag.
        if(!installed) {
            ApplicationProfile applicationProfile =new ApplicationProfile(app.getId());
            applicationProfile.setIsPersonalSide(app.isPersonalSide());
            // An app whose status is not INSTALLED can still count as installed here.
            // updateAvailable keeps the value taken from the status.
            installed = DialogHelper.isProfileAllowed(applicationProfile);
        }

        // For example, a non-Play-Store URL with no hosted APK and a PENDING_INSTALL action counts
        // as installing, while the same app with a hosted APK path does not.
        boolean installing = isApplicationUrl && !hostedApk &&
                (app.getPendingAction() == ApplicationPendingAction.PENDING_INSTALL_PRIORITY || app.getPendingAction() == ApplicationPendingAction.PENDING_INSTALL);

        // The application is available in Play Store
        if(!isApplicationUrl) {

            // installed is tested before updateAvailable, so an allowed profile shows the
            // installed text even when an upgrade is flagged. Only the install-button case returns
            // before the version is shown.
            if (installed) {
                showInstalledStatus(view);
            } else if (updateAvailable) {
                if(!disableActions)
                    showUpdateButton(view);
            } else {
                if(!disableActions)
                    showInstallButton(view);
                return;
            }
            showVersion(view, parent, app.getVersion());

        } else {

            // The URL branch is checked in order: installed with no update shows text and version,
            // a pending install shows downloading, a pending delete shows nothing, and a hosted
            // interactive APK gets a button; anything else leaves every status view hidden.
            if (installed && !updateAvailable) {
                showInstalledStatus(view);
                showVersion(view, parent, app.getVersion());
                return;
            }

            // Application is currently downloading.
            if (installing) {
                showDownloadingStatus(view);
                return;
            }

            if (isDelete) {
                return;
            }

            // Only a server-hosted APK that needs user interaction gets a button
            if (hostedApk && installInteractive) {
                if (updateAvailable) {
                    showUpdateButton(view);
                } else {
                    showInstallButton(view);
                }
            }
        }
    }

    /**
     * Unlike the group adapter, ApplicationHosted comes from app.isAppHosted() and not from the
     * URI check. Request code 2 is used when context is an Activity.
     */
    private void openDetails(final String appName, final String versionId,
                             final String desc, final String baseUrl, final  AppInfo app, final  AppReviewData2 appReviewData, final String apkFilePath, final boolean installInteractive, View view) {

        Intent intent = new Intent(context, ApplicationDetailsPage.class);
        intent.putExtra("ApplicationId", appName);
        intent.putExtra("ApplicationVersionId", versionId);
        intent.putExtra("ApplicationDescription", desc);
        intent.putExtra("ApplicationBaseUrl", baseUrl);
        intent.putExtra("ApplicationHosted", app.isAppHosted());
        intent.putExtra("ApplicationReviewsSupported", reviewsSupported);
        intent.putExtra("AverageRating", appReviewData.getRating());
        intent.putExtra("NumberOfReviews", appReviewData.getNumReviews());
        intent.putExtra("ReviewStatus", appReviewData.getStatus());
        intent.putExtra("ApkFilePath", apkFilePath);
        intent.putExtra("InteractiveInstall", installInteractive);
        if(context instanceof Activity)
            ((Activity) context).startActivityForResult(intent, 2);
        else
            context.startActivity(intent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final  AppReviewData2 appReviewData = applications.get(position);
        final ApplicationProfile appProfile = appReviewData.getProfile();
        // Recycled rows keep earlier values, so each view below is set again on every call.
        if (convertView == null)
            convertView = inflater.inflate(layoutId, parent, false);
        AppInfo app = new AppInfo(context.getResources(), appProfile);
        ImageView mainIcon = (ImageView) convertView.findViewById(R.id.application_item_main_icon);
        Drawable icon = app.getIcon();
        // The icon falls back as in the group list: AppInfo's icon, then the package manager icon
        // for installed apps, then the generic icon_application.
        if (icon == null) {
            ApplicationInstallStatus installStatus = app.getStatus();
            if (installStatus == ApplicationInstallStatus.INSTALLED || installStatus == ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE) {
                try {
                    icon = context.getPackageManager().getApplicationIcon(app.getId());
                } catch (PackageManager.NameNotFoundException e) {
                    icon = ContextCompat.getDrawable(context, R.drawable.icon_application);
                }
            } else {
                icon = ContextCompat.getDrawable(context, R.drawable.icon_application);
            }
        }
        mainIcon.setImageDrawable(icon);


        TextView name = (TextView) convertView.findViewById(R.id.application_item_name);
        name.setText(app.getName());


        TextView vendor = (TextView) convertView.findViewById(R.id.application_item_vendor);
        // The vendor view is hidden when the name is null or empty, so a recycled row does not
        // show another app's vendor.
        if (app.getVendorName() != null && !app.getVendorName().isEmpty()) {
            vendor.setVisibility(View.VISIBLE);
            vendor.setText(app.getVendorName());
        } else {
            vendor.setVisibility(View.GONE);
        }
        final String id = app.getId();
        Button button = (Button) convertView.findViewById(R.id.application_item_button);
        // The click handler is set on every bind, but whether the button is visible is decided
        // later by bindStatus.
        button.setOnClickListener((View view1) -> onButtonClick(app, view1));
        LinearLayout ratingLayout = (LinearLayout) convertView.findViewById(R.id.rating_layout);
        TextView ratingDisabled = (TextView) convertView.findViewById(R.id.rating_disabled);
        // Ratings appear only with reviews supported and a non-null status; DISABLED shows the
        // disabled label instead, and for 3 reviews the count text reads "(3)".
        if (reviewsSupported == true && appReviewData.getStatus() != null) {
            if (appReviewData.getStatus().equals(AppReviewData2.ReviewStatus.DISABLED)) {
                ratingLayout.setVisibility(View.GONE);
                ratingDisabled.setVisibility(View.VISIBLE);
            } else {
                ratingLayout.setVisibility(View.VISIBLE);
                ratingDisabled.setVisibility(View.GONE);

                RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.stars_bar);
                ratingBar.setRating(appReviewData.getRating());

                String reviewCount = "(" + appReviewData.getNumReviews() + ")";
                TextView reviewCountTv = (TextView) convertView.findViewById(R.id.stars_text);
                reviewCountTv.setText(reviewCount);
            }

        } else {
            ratingLayout.setVisibility(View.GONE);
            ratingDisabled.setVisibility(View.GONE);
        }
        final String appName = appProfile.getProfileName();
        final String desc = app.getDescription();
        final boolean installInteractive = appProfile.getInstallRequiresUserInteraction();
        final String baseUrl = app.getBaseUrl();
        final String apkFilePath = appProfile.getServerHostedApkFilePath();
        LinearLayout container = (LinearLayout) convertView.findViewById(R.id.application_item);
        // The lambda captures this row's values, and it is replaced on each bind, so a recycled
        // row opens the right entry.
        container.setOnClickListener((View view1) -> openDetails(appName, id, desc, baseUrl, app, appReviewData, apkFilePath, installInteractive, view1));
        // bindStatus runs last because it first hides the button and status text before it decides
        // what to show.
        bindStatus(convertView, parent, app);

        return convertView;
    }

    private void onButtonClick(AppInfo app, View view) {
        listener.onAppSelected(app);
    }
}
