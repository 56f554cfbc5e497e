/*
 * Turns a list of AppReviewData2 entries into application_group_item rows that show an icon, a
 * name and an optional rating. getView builds an AppInfo from each entry's profile, picks an icon
 * with fallbacks, and attaches a click listener that captures the row's values. A click passes
 * those values to openDetails, which starts ApplicationDetailsPage with them as intent extras.
 * reviewsSupported is fixed at construction and decides whether rating views can appear at all.
 */
package com.garrobex.ema.ui.applications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garrobex.ema.service.core.applications.AppReviewData2;
import com.garrobex.ema.service.core.bdmicommand.config.AppInfo;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.brarovia.mobilefusion.client.R;

import java.util.List;

public class ApplicationGroupAdapter extends BaseAdapter {
    /**
     * The constructor stores the caller's list reference, so getCount and getView read its current
     * contents each time the list is drawn.
     */
    private final List< AppReviewData2> groups;
    private final Context context;
    private final int layoutId = R.layout.application_group_item;
    private final LayoutInflater inflater;
    private final boolean reviewsSupported;


    public ApplicationGroupAdapter(List< AppReviewData2> groups, Context context, boolean isReviewSupported) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groups = groups;
        this.context = context;
        this.reviewsSupported = isReviewSupported;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null for every position, so row data is reachable only through groups.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void openDetails(final String appName, final String versionId,
                             final String desc, final String baseUrl, final boolean isApplicationUri, final  AppReviewData2 app, final String apkFilePath, final boolean installInteractive, View view) {

        // Each value goes into the intent under a fixed string key, and ApplicationDetailsPage
        // reads it back by that key.
        Intent intent = new Intent(context, ApplicationDetailsPage.class);
        intent.putExtra("ApplicationId", appName);
        intent.putExtra("ApplicationVersionId", versionId);
        intent.putExtra("ApplicationDescription", desc);
        intent.putExtra("ApplicationBaseUrl", baseUrl);
        intent.putExtra("ApplicationHosted", isApplicationUri);
        intent.putExtra("ApplicationReviewsSupported", reviewsSupported);
        intent.putExtra("AverageRating", app.getRating());
        intent.putExtra("NumberOfReviews", app.getNumReviews());
        intent.putExtra("ReviewStatus", app.getStatus());
        intent.putExtra("ApkFilePath", apkFilePath);
        intent.putExtra("InteractiveInstall", installInteractive);
        // With an Activity context the page starts with request code 2, so that activity can
        // receive a result; any other context just starts the page.
        if(context instanceof Activity)
            ((Activity) context).startActivityForResult(intent, 2);
        else
            context.startActivity(intent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final  AppReviewData2 group = groups.get(position);
        final ApplicationProfile profile = group.getProfile();
        // A recycled row keeps whatever an earlier position set, so every view below is set on
        // each call, in both its shown and hidden states.
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, parent, false);
        }
        AppInfo app = new AppInfo(context.getResources(), profile);

        ImageView mainIcon = (ImageView) convertView.findViewById(R.id.application_item_main_icon);
        Drawable icon = app.getIcon();
        // Icon order: AppInfo's own icon, then the package manager's icon for app.getId() when the
        // app is INSTALLED or INSTALLED_UPGRADE_AVAILABLE, then the generic icon_application when
        // the package is not found or the app is not installed.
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

        LinearLayout ratingLayout = (LinearLayout) convertView.findViewById(R.id.rating_layout);
        TextView ratingDisabled = (TextView) convertView.findViewById(R.id.rating_disabled);
        // Ratings appear only when reviews are supported and a status exists; DISABLED swaps in
        // the disabled label, and every other case hides both views.
        if (reviewsSupported == true && group.getStatus() != null) {
            if (group.getStatus().equals(AppReviewData2.ReviewStatus.DISABLED)) {
                ratingLayout.setVisibility(View.GONE);
                ratingDisabled.setVisibility(View.VISIBLE);
            } else {
                ratingLayout.setVisibility(View.VISIBLE);
                ratingDisabled.setVisibility(View.GONE);

                RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.stars_bar);
                ratingBar.setRating(group.getRating());

                // For example, 12 reviews give the text "(12)" next to the stars.
                String reviewCount = "(" + group.getNumReviews() + ")";
                TextView reviewCountTv = (TextView) convertView.findViewById(R.id.stars_text);
                reviewCountTv.setText(reviewCount);
            }
        } else {
            ratingLayout.setVisibility(View.GONE);
            ratingDisabled.setVisibility(View.GONE);
        }

        final String id = profile.getProfileName();
        final String desc = app.getDescription();
        final boolean installInteractive = profile.getInstallRequiresUserInteraction();
        final String baseUrl = app.getBaseUrl();
        boolean apkUrl = false;
        // A null URI, or one without "play.google.com", counts as an APK URL: a Play Store link
        // gives false, and null gives true.
        if(app.getUri()==null || !app.getUri().contains("play.google.com")) {
            apkUrl = true;

        }
        // apkUrl is reassigned above, so it is copied into a final local the click lambda can
        // capture.
        final boolean isApplicationUri = apkUrl;
        final String versionId = app.getId();
        final String apkFilePath = profile.getServerHostedApkFilePath();

        LinearLayout container = (LinearLayout) convertView.findViewById(R.id.application_group_item);
        // The listener is replaced on each bind, so a recycled row opens the entry now at its
        // position.
        container.setOnClickListener(view -> openDetails(id, versionId, desc, baseUrl, isApplicationUri, group, apkFilePath, installInteractive, view));

        return convertView;
    }

}
