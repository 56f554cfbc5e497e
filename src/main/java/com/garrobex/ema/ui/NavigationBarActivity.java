/*
 * Base activity for screens with a navigation drawer and the help and about options menu.
 * Subclasses supply a DialogOptions whose resource ids set the layout and the action bar title,
 * and onCreate wires the drawer, the toggle and the menu from that config. When the layout has a
 * navigation view, a progress bar stands in for it until the shared view model delivers a
 * successful home state. That state then decides which menu items are visible and which activity
 * the applications entry opens. Drawer and option selections launch their target with CLEAR_TOP
 * and SINGLE_TOP, so an existing instance is reused.
 */
package com.garrobex.ema.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.about.AboutActivity;
import com.garrobex.ema.ui.applications.ApplicationsActivity;
import com.garrobex.ema.ui.applications.SSAMActivity;
import com.garrobex.ema.ui.help.HelpActivity;
import com.garrobex.ema.ui.it_policy.MisaBexActivity;
import com.garrobex.ema.ui.profiles.ProfileSettingsActivity;
import app.ServiceContainer;
import com.garrobex.ema.uiservicecontract.HomeStateData;
import com.garrobex.emalib.util.ManagementModes;
import com.google.android.material.navigation.NavigationView;
import com.brarovia.mobilefusion.client.R;

import dialogs.DialogOptions;

import dialogs.DialogHelper;

import logging.ReportLogger;

/**
 * This base activity provides navigation menu if required, on screens which needs this.
 */
public abstract class NavigationBarActivity extends BaseActivity {

    /**
     * Target of the applications drawer entry; updateMenuItems switches it between SSAMActivity
     * and ApplicationsActivity on each successful home state.
     */
    protected Class<? extends NavigationBarActivity> listActivityClass = ApplicationsActivity.class;
    private final ReportLogger logger = ReportLogger.getInstance();
    private DialogOptions navConfig;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ProgressBar progressBar;
    private ActionBarDrawerToggle drawerToggle;

    /*
     * Launches the activity chosen in the navigation drawer, unless it is the current one.
     */
    private void navigateTo(final MenuItem menuItem) {
        // Applications, profiles and MisaBex return early when the current screen is already the
        // target, but home is relaunched every time; an unknown id is logged and ignored.
        final var id = menuItem.getItemId();
        final Intent intent;

        if (id == R.id.nav_item_home) {
            intent = new Intent(NavigationBarActivity.this, HomeActivity.class);
        } else if (id == R.id.nav_item_applications) {
            if (getClass() == listActivityClass) {
                return;
            }
            intent = new Intent(NavigationBarActivity.this, listActivityClass);
        } else if (id == R.id.nav_item_profiles) {
            if (getClass() == ProfileSettingsActivity.class) {
                return;
            }
            intent = new Intent(NavigationBarActivity.this, ProfileSettingsActivity.class);
        } else if (id == R.id.nav_item_misabex) {
            if (getClass() == MisaBexActivity.class) {
                return;
            }
            intent = new Intent(NavigationBarActivity.this, MisaBexActivity.class);
        } else {
            logger.log(ReportLogger.infoLevel, getClass(), "Navigation drawer received an unhandled menuId for the click =" + menuItem.getTitle());
            return;
        }

        // reuse an existing instance of the activity and clear the activities above it
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @SuppressWarnings("rawtypes")
    private void onHomeStateChanged(AsyncResult result) {
        if (result == null) {
            return;
        }
        if (result.isSuccess()) {
            HomeStateData homeStateData = (HomeStateData) result.getData();
            updateMenuItems(homeStateData);
            // Both flags need non-null data, but the management mode comes from the
            // ServiceContainer database, not from the home state. The MisaBex item is addressed by
            // its position 3 in the menu, so reordering the menu resource changes which item gets
            // hidden.
            boolean is2FAUser = (homeStateData != null && ManagementModes.isNonMdmBb2fa(ServiceContainer.getInstance().getDb().getManagementMode()));
            boolean isAndroidMgmt = (homeStateData != null && ManagementModes.isAndroidManagement(ServiceContainer.getInstance().getDb().getManagementMode()));
            // Hide MisaBex Menu item if it's Non-mdm 2FA or if it's Android Management
            navigationView.getMenu().getItem(3).setVisible(!(is2FAUser || isAndroidMgmt));
            showProgress(false);
        } else {
            logger.log(ReportLogger.errorLevel, getClass(), "Failed to request HomeStateData. Error code [" + result.getErrorCode() + "]: " + result.getErrorMessage());
        }
    }

    /**
     * Closes the drawer before navigating; returning false leaves the tapped item unmarked as
     * selected.
     */
    private boolean onNavItemSelected(MenuItem menuItem) {
        drawerLayout.closeDrawers();
        navigateTo(menuItem);
        return false;
    }

    private void setupNavigation() {
        // The drawer stays hidden behind the progress bar until the first successful home state;
        // clearing the icon tint lets the icons keep their own colours.
        showProgress(true);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this::onNavItemSelected);
        NavigationBarActivity activity = this;
        // Observed with the activity as owner, so updates stop when the activity is destroyed.
        obtainViewModel().getHomeState().observe(this, result -> activity.onHomeStateChanged(result));
    }

    private void showProgress(boolean show) {
        // INVISIBLE keeps the navigation view's space in the layout while loading, whereas GONE
        // removes the progress bar from the layout.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        navigationView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NavigationBarViewModel obtainViewModel() {
        // Scoped to this activity, so the same view model instance survives configuration changes.
        return new ViewModelProvider(this).get(NavigationBarViewModel.class);
    }

    /**
     * Subclasses must implement this method to obtain the nav config they were created with
     *
     * @return The nav config this activity was created with
     */
    protected abstract DialogOptions getNavConfig();

    /**
     * Derived classes can override this method to update the menu site depending on their respective model data.
     *
     * @param data The data with which the menu may be updated.
     * @return Returns true if the data marks the item as highlighted, false otherwise.
     */
    protected boolean updateMenuItems(final HomeStateData data) {
        // The item at position 1 is shown only for a highlighted state and is hidden for null
        // data. Example: data with highlighted false and visible true hides that item and points
        // the applications entry at SSAMActivity; null data hides it and points the entry at
        // ApplicationsActivity.
        final boolean compliant = (data != null && data.isHighlighted());
        final MenuItem compliantAppsItem = this.navigationView == null ? null : this.navigationView.getMenu().getItem(1);
        if (compliantAppsItem != null) {
            compliantAppsItem.setVisible(compliant);
        }

        listActivityClass = (data != null && data.isVisible()) ? SSAMActivity.class : ApplicationsActivity.class;
        return compliant;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle exists only when the layout has a drawer, so configuration changes are
        // forwarded only in that case.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any layout is set.
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        // Obtain screen config before setting view
        navConfig = getNavConfig();
        // The config's message resource id is used as this screen's layout.
        setContentView(navConfig.getMessageResId());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(navConfig.getTitleResId());
            actionBar.setElevation(0);
        }
        // getIdentifier returns 0 when no such system id exists, and findViewById may still find
        // nothing, so both are checked before letting the title wrap to two lines.
        final int resId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (resId != 0) {
            TextView actionBarTitle = findViewById(resId);
            if (actionBarTitle != null) {
                actionBarTitle.setSingleLine(false);
                actionBarTitle.setMaxLines(2);
            }
        }

        if (actionBar != null) {
            // Make fields false if its Special device, otherwise set fields to true
            if (DialogHelper.isSpecialDevice()) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);


            } else {
                // On other devices the home button is enabled, so its clicks reach
                // onOptionsItemSelected and the drawer toggle.
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }

        navigationView = findViewById(R.id.nav_drawer_list);
        if (navigationView != null) {
            progressBar = findViewById(R.id.nav_progress);
            setupNavigation();
        }

        drawerLayout = findViewById(R.id.drawer_layout_id);
        if (drawerLayout != null) {
            // The zero string ids give no open or close descriptions. The title changes to the app
            // name while the drawer is open and back to the configured title when it closes.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(navConfig.getTitleResId());
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(R.string.app_name);
                    }
                }
            };
            // The drawer indicator appears only for a non-cancelable config on a device that is
            // not special.
            drawerToggle.setDrawerIndicatorEnabled(!navConfig.isCancelable() && !DialogHelper.isSpecialDevice());
            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        if (item.getItemId() == R.id.action_help) {
            intent = new Intent(this, HelpActivity.class);
            // The help screen receives the config's subtitle as its HelpPath extra.
            intent.putExtra("HelpPath", navConfig.getSubtitle());
        } else if (item.getItemId() == R.id.action_about) {
            intent = new Intent(this, AboutActivity.class);
        } else {
            // Let the drawer toggle handle the event first
            if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        // reuse an existing instance of the activity and clear the activities above it
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }
}
