package com.garrobex.ema.ui.applications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garrobex.ema.service.core.applications.AppReviewData2;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.brarovia.mobilefusion.client.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.lucasr.twowayview.TwoWayView;

import dialogs.DialogHelper;
import logging.ReportLogger;

/**
 * A fragment used for displaying a list of applications
 *
 */
public class ApplicationListFragment extends Fragment {

    /**
     * Holds the view from onCreateView; it is null if inflation failed there.
     */
    private View rootView;

    /**
     * Parent of all category groups. It is null when onCreateView failed, and the add methods then
     * return without drawing.
     */
    private LinearLayout categoryContainer;

    private LayoutInflater inflater;

    private final ReportLogger logger = ReportLogger.getInstance();

    public static ApplicationListFragment newInstance() {
        return new ApplicationListFragment();
    }

    /**
     * The host activity must implement CategorySelectionListener for "view all" to switch the
     * view. Otherwise only a warning is logged and nothing changes.
     */
    private void onViewAllClicked(final String category, View view) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof CategorySelectionListener) {
            ((CategorySelectionListener) activity).onCategorySelected(category);
        } else {
            logger.log(ReportLogger.warningLevel, ApplicationListFragment.class,
                    "Unable to callback to change the view to display all.");
        }
    }

    /**
     * Checks whether the passed in category is in this list
     *
     * @param category
     *            category
     * @param categories
     *            list of categories
     * @return true if a category is a part of the list of categories
     */
    private boolean containsCategory(final String category, final List<String> categories) {
        // The match ignores case, so "Games" matches "games". A null category list is never passed
        // here; the caller checks it first.
        final List<String> categoryList = categories;
        for (Iterator<String> iterator = categoryList.iterator(); iterator.hasNext();) {
            String cat = iterator.next();
            if (category.equalsIgnoreCase(cat)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters the applications by the given category.
     *
     * @param category
     *            category
     * @param applications
     *            list of applications
     *
     * @return list of filtered applications
     */
    private List<AppReviewData2> filterByCategory(final String category, final List<AppReviewData2> applications) {
        // Always returns a new list. It is empty when applications is null or empty, or when
        // nothing matches.
        List<AppReviewData2> filteredApps = new ArrayList<>();

        if (applications != null && !applications.isEmpty()) { // is this
            // really
            // necessary?
            for (Iterator<AppReviewData2> iterator = applications.iterator(); iterator.hasNext();) {
                AppReviewData2 reviewData = iterator.next();
                ApplicationProfile profile = reviewData.getProfile();
                // skip apps without params
                if (!profile.hasParams()) {
                    continue;
                }
                List<String> categoriesList = profile.getCategoriesList();
                if (categoriesList != null && !categoriesList.isEmpty()
                        && containsCategory(category, profile.getCategoriesList())) {
                    filteredApps.add(reviewData);
                } else if (category.equalsIgnoreCase(getResources().getString(R.string.uncategorized))
                        && profile.getCategoriesList().size() == 0) {
                    filteredApps.add(reviewData);

                }

            }
        }
        return filteredApps;
    }

    /**
     * Adds a category group
     *
     * @param category
     *            category
     * @param applications
     *            list of applications
     * @param installProgress
     *            Installed or installing applications
     * @param isReviewsAvailable
     *            whether reviews are available
     * @param blameText
     *            blame text
     * @param installCheckApps
     *            apps that are currently performing installation check
     *
     */
    private void addCategoryGroup(final String category, final List<AppReviewData2> applications,
            final ApplicationInstallProgress installProgress, final boolean isReviewsAvailable, final String blameText,
            final List<String> installCheckApps) {

        // check if the view has been destroyed
        if (this.categoryContainer == null) {
            return;
        }
        // remove all views
        categoryContainer.removeAllViews();

        List<AppReviewData2> filteredApps = new ArrayList<>();

        if (applications.isEmpty()) {
            return; // nothing to do
        }
        LinearLayout groupLayout = (LinearLayout) inflater.inflate(R.layout.application_group,
                (ViewGroup) rootView.findViewById(R.id.application_group_layout), false);
        TextView categoryText = groupLayout.findViewById(R.id.applications_title);
        ListView categoryList = groupLayout.findViewById(R.id.applications_list);
        if (category != null) {
            categoryText.setText(category);
            filteredApps.addAll(filterByCategory(category, applications));
        } else {
            categoryText.setVisibility(View.GONE);
            // we should show ALL applications
            filteredApps = applications;

        }

        // The host activity must implement AppInfoListener or this cast throws ClassCastException.
        categoryList.setAdapter(new ApplicationItemAdapter((AppInfoListener) getActivity(), filteredApps, getActivity(),
                isReviewsAvailable, blameText));
        categoryList.setItemsCanFocus(true);

        // The container's left and right padding are passed so the list height is worked out for
        // the width the list actually gets.
        DialogHelper.fitListViewHeight(categoryList, getActivity(), true,
                categoryContainer.getPaddingLeft() + categoryContainer.getPaddingRight());

        // clear the margin of the group layout
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) groupLayout.getLayoutParams();
        if (lp != null) {
            lp.setMargins(0, 0, 0, 0);
            groupLayout.setLayoutParams(lp);
        }

        categoryContainer.addView(groupLayout);
    }

    /**
     * Adds a category individual group
     *
     * @param applications
     *            list of applications
     * @param categories
     *            list of categories
     * @param isReviewsAvailable
     *            whether reviews are available
     */
    private void addCategoryGroups(final List<AppReviewData2> applications, final Set<String> categories,
            boolean isReviewsAvailable) {
        // check if the view has been destroyed
        if (this.categoryContainer == null) {
            return;
        }
        // remove all views
        categoryContainer.removeAllViews();

        if (categories == null || categories.isEmpty()) {
            return; // empty app store
        }

        for (final String category : categories) {
            List<AppReviewData2> filteredApps = filterByCategory(category, applications);

            if (!filteredApps.isEmpty()) {
                LinearLayout categoryGroup = (LinearLayout) inflater.inflate(R.layout.application_categories_group,
                        (ViewGroup) rootView.findViewById(R.id.application_group_layout), false);

                TextView categoryTitle = categoryGroup.findViewById(R.id.applications_group_title);
                TwoWayView categoryList = categoryGroup.findViewById(R.id.applications_group_list);
                categoryTitle.setText(category);
                categoryList.setAdapter(new ApplicationGroupAdapter(filteredApps, getActivity(), isReviewsAvailable));
                TextView link = categoryGroup.findViewById(R.id.applications_link);
                // Each link passes its own category, captured per loop pass, to the "view all"
                // callback.
                link.setOnClickListener(view -> ApplicationListFragment.this.onViewAllClicked(category, view));
                categoryContainer.addView(categoryGroup);
            }
        }

    }

    /**
     * Show applications
     *
     * @param isViewAll
     *            indicates if full list of the applications should be shown
     * @param category
     *            indicates what category of the application should be shown.
     *            null can be passed to show all applications. Category is
     *            ignored if set to all
     * @param applications
     *            list of applications
     * @param categories
     *            list of categories
     * @param installProgress
     *            Installed or installing applications
     * @param isReviewsAvailable
     *            whether reviews are available
     * @param blameText
     *            blame text
     * @param installCheckApps
     *            apps that are currently performing installation check
     */

    public void showApplications(final boolean isViewAll, final String category, final List<AppReviewData2> applications,
            final Set<String> categories, final ApplicationInstallProgress installProgress,
            final boolean isReviewsAvailable, final String blameText, final List<String> installCheckApps) {
        ViewGroup applicationsLayout = null;

        View view = getView();

        if (view != null) {
            applicationsLayout = view.findViewById(R.id.applications_layout);
        }

        if (applicationsLayout != null) {
            applicationsLayout.removeAllViews();
            applicationsLayout.addView(
                    getActivity().getLayoutInflater().inflate(R.layout.app_layout, applicationsLayout, false));

            String requestedCategory;
            // A null category is treated as the localized "all categories" label.
            if (category == null) {
                requestedCategory = getResources().getString(R.string.all_categories);
            } else {
                requestedCategory = category;
            }

            // Only "view all" combined with all categories shows the per-category overview. Every
            // other case draws a single group: the chosen category's apps, or every app when no
            // category is chosen (a server without categories).
            if (isViewAll && (requestedCategory.equals(getResources().getString(R.string.all_categories)))) {
                addCategoryGroups(applications, categories, isReviewsAvailable);
            } else {
                addCategoryGroup(category, applications, installProgress, isReviewsAvailable, blameText,
                        installCheckApps);
            }
        }
    }

    /**
     * Shows all the applications
     *
     * @param applications
     *            List of applications
     * @param installProgress
     *            Installed or installing applications
     * @param isReviewsAvailable
     *            whether reviews are available
     * @param blameText
     *            blame text
     * @param installCheckApps
     *            apps that are currently performing installation check
     */

    public void showAllApplications(final List<AppReviewData2> applications,
            final ApplicationInstallProgress installProgress, final boolean isReviewsAvailable, final String blameText,
            final List<String> installCheckApps) {

        View view = getView();
        if (view != null) {
            // getView() is the root inflated in onCreateView, so this finds the same container
            // that categoryContainer holds.
            ViewGroup applicationsLayout = view.findViewById(R.id.applications_layout);
            applicationsLayout.removeAllViews();
            applicationsLayout.addView(
                    getActivity().getLayoutInflater().inflate(R.layout.app_layout, applicationsLayout, false));
            // A null category makes addCategoryGroup show every app, unfiltered, without a title.
            addCategoryGroup(null, applications, installProgress, isReviewsAvailable, blameText, installCheckApps);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.app_layout, container, false);
            this.inflater = inflater;
            categoryContainer = rootView.findViewById(R.id.applications_layout);
        } catch (Exception e) {
            // On failure all three fields are cleared and null is returned, so the show methods
            // later find no view and do nothing.
            rootView = null;
            this.inflater = null;
            categoryContainer = null;
            ReportLogger.getInstance().log(ReportLogger.errorLevel, getClass(), "Error when creating app list fragment", e);
        }

        return rootView;

    }

}
