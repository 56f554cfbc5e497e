/*
 * Runs the launch-pad screen: an apps grid and a horizontal favorites strip, both fed by the
 * controller's section provider and separated by a type filter, with drag-and-drop between them,
 * reordering, a search box that filters the grid, a quick-actions pane, and shield and certificate
 * indicators. onCreate fixes the call order: the controller is loaded before the views, the
 * quick-action entry is registered before it is reselected, and both adapters exist before search
 * setup and updateMovementState read them. movementMode is shared state that drives search chrome,
 * the favorites drop zone and layout, while ignoreUpdates blocks relayout during a drag. A
 * finished drop saves the combined item list through the launch action builder and sends it.
 * Lifecycle callbacks post visibility events, and the screen finishes when the user leaves unless
 * the security or certificates screen was opened from it.
 */
package com.solmetro.launcher;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solmetro.gd.GDAndroid;
import com.solmetro.launcher.bis.security_screen.view.SecurityStatusActivity;
import com.solmetro.launcher.bis.view.BisShieldView;
import com.solmetro.launcher.button.LauncherButtonView;
import com.solmetro.launcher.certificates.certificates_screen.LauncherAssignedProfilesActivity;
import com.solmetro.launcher.certificates.view.CertificatesMarkView;
import com.solmetro.launcher.controller.LauncherController;
import com.solmetro.launcher.panel.PanelAction;
import com.solmetro.launcher.d.SecurityProvider;
import com.solmetro.launcher.d.SecurityProviderFactory;
import com.solmetro.launcher.ui.view.AppsSearchView;
import com.solmetro.launcher.ui.view.RightPaneLayout;

import app.launcher.sections.BaseSection;
import app.personalization.AppsAdapter;
import repository.TransformedItemRepository;
import certificates.CertificateProvider;
import certificates.CertificateProviderFactory;
import icons.IconManager;
import icons.IconStore;
import views.SpacingItemDecoration;
import dragdrop.SectionDragListener;
import dragdrop.DragMarker;
import dragdrop.DragCallback;
import dragdrop.SectionListener;
import filters.Filter2;
import filters.ViewType;
import filters.TextFilter;
import filters.ViewTypeFilter;
import resourceids.AnimIds;
import resourceids.DimenIds;
import resourceids.IntegerIds;
import resourceids.LayoutIds;
import resourceids.StringIds;
import resourceids.ViewIds;
import layout.LayoutUtils;
import listitems.SectionedItem;
import ordering.PersonalizationService;
import app.applist.ApplicationListFragment;
import rating.Severity;
import dragdrop.ReorderCallback;

import com.solmetro.gd.runnables.ActivityTracker;
import launcherutil.UiUtils;
import launcherutil.EventBus;
import launcherutil.GdLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the click, long-click, drag-state, section-empty and dismiss-status callbacks itself,
 * so the adapters, drag helpers and the personalization builder all report back to this one
 * instance.
 */
public class LaunchPadActivity extends AppCompatActivity implements View.OnClickListener, DragCallback, SectionListener, View.OnLongClickListener, PersonalizationService.DismissListener {

    /**
     * Grid adapter; onCreate filters it to SECTIONS, and the search listener swaps its filter
     * between sectionsFilter and searchFilter.
     */
    private AppsAdapter appsAdapter;
    /**
     * Favorites strip adapter, filtered to FAVORITES; whether its item list is empty drives the
     * hint, drop zone, padding and search chrome.
     */
    private AppsAdapter favoritesAdapter;

    /**
     * Either "APPS" or the key of the open quick action ("NEW"); only a boolean of it survives
     * recreation, through QUICK_ACTIONS_MODE_KEY.
     */
    private String selectedTab;
    /**
     * Filled when the quick-action button is set up as selected; onResume, initQuickActions and
     * onClick walk it to activate the entry that matches the tab or the clicked view.
     */
    private final LinkedList<QuickActionEntry> quickActionItems = new LinkedList<>();
    private LauncherController controller;
    /**
     * Prefix filter for a non-empty query; sectionsFilter is put back when the query is cleared.
     */
    private final TextFilter searchFilter = new TextFilter();
    private final ViewTypeFilter sectionsFilter = new ViewTypeFilter(ViewType.SECTIONS);
    /**
     * Set in onPause and cleared at the end of onResume and initQuickActions; while true,
     * reselecting the open entry keeps its pane open instead of collapsing it.
     */
    private boolean wasPaused;
    private AppsSearchView searchView;
    private final SpacingItemDecoration spacingDecoration = new SpacingItemDecoration();
    private ShieldPresenter shieldPresenter;
    private MarkPresenter markPresenter;
    /**
     * MOVE_OUTSIDE by default and SEARCH while searching; it is saved in onSaveInstanceState and
     * read back in onCreate, and it is passed to both adapters as their drag mode.
     */
    private PanelAction movementMode = PanelAction.MOVE_OUTSIDE;
    private RecyclerView appsRecycler;
    private RecyclerView favoritesRecycler;
    private TextView favoritesHintView;
    private TextView emptyFavoritesView;
    private TextView favoritesDismissView;
    /**
     * Bottom padding given to the apps grid only in the "dismissed and no favorites" layout state,
     * when the empty-favorites text is showing.
     */
    private int favoritesPadding = 0;
    /**
     * Picks the exit animation in finish: true after back or close, false after leaving through
     * onUserLeaveHint.
     */
    private boolean backPressed;
    /**
     * True only from the restore check in onCreate until initQuickActions ends, so that
     * restore-time reselection does not toggle a pane closed.
     */
    private boolean restored;
    /**
     * Set while a drag is in edit mode; updateLayout returns at once while it is true.
     */
    private boolean ignoreUpdates = false;

    /**
     * Ties a quick-action key and its fragment to its button; the view id is cached so onClick can
     * match the clicked view by id.
     */
    private class QuickActionEntry {
        private final Fragment fragment;
        private final String key;
        final View view;
        final int viewId;

        private QuickActionEntry(Fragment fragment, String key, View view) {
            this.fragment = fragment;
            this.key = key;
            this.view = view;
            viewId = view.getId();
        }

        void setSelected(boolean selected) {
            if (selected) {
                // A second selection of the already open entry, outside restore and resume
                // reselection, collapses it. Example: selectedTab "NEW", and the user taps the
                // button; the key matches and both flags are false, so the button is deactivated,
                // the apps tab is shown and selectedTab becomes "APPS".
                if (key.equals(selectedTab) && !restored && !wasPaused) {
                    view.setActivated(false);

                    if (UiUtils.isTablet(LaunchPadActivity.this)) {
                        findViewById(ViewIds.apps_pane).setVisibility(View.VISIBLE);
                        findViewById(ViewIds.quick_actions_pane).setVisibility(View.GONE);
                    } else {
                        showAppsTab();
                    }

                    selectedTab = "APPS";
                } else {
                    view.setActivated(true);

                    // Only the "NEW" key opens a pane; any other key just becomes the selected
                    // tab.
                    if (key.equals("NEW"))
                        showPane(fragment);

                    selectedTab = key;
                }
            } else {
                view.setActivated(false);
            }
        }
    }

    /**
     * Hides the apps area and shows the quick-actions area for the form factor, then puts the
     * fragment into it. On phones the apps container goes INVISIBLE, not GONE, so it keeps its
     * layout space.
     */
    private void showPane(Fragment fragment) {
        int paneId;

        if (UiUtils.isTablet(this)) {
            findViewById(ViewIds.apps_pane).setVisibility(View.GONE);

            paneId = ViewIds.quick_actions_pane;

            findViewById(paneId).setVisibility(View.VISIBLE);

            ((RightPaneLayout) findViewById(ViewIds.right_pane)).setQuickActionCountGetter(new RightPaneLayout.ActionCounter() {
                @Override
                public int getCount() {
                    return LauncherController.peekInstance().getItemOrder().getItems().size();
                }
            });

        } else {
            findViewById(ViewIds.apps_container).setVisibility(View.INVISIBLE);

            paneId = ViewIds.quick_actions_container;

            findViewById(paneId).setVisibility(View.VISIBLE);
        }

        // Runs after the container is made visible; replaceFragment skips the transaction if this
        // exact instance is already there.
        replaceFragment(fragment, paneId);
    }

    /**
     * init shows the quick-actions button only when the controller reports at least one section.
     * Each selection registers a fresh ApplicationListFragment.
     */
    private abstract class QuickActionBase {
        public void init() {
            setSelected(controller.getSectionCount() != 0);
        }

        protected abstract void setSelected(boolean selected);

        Fragment createFragment() {
            return new ApplicationListFragment();
        }
    }

    /**
     * Tablet variant, picked in onCreate.
     */
    private class ModernQuickAction extends QuickActionBase {
        @Override
        protected void setSelected(boolean selected) {
            final View view = findViewById(ViewIds.quick_actions_button);

            if (selected) {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(LaunchPadActivity.this);

                // Registers the button under key "NEW" so its clicks toggle the quick-actions pane
                // through QuickActionEntry.
                quickActionItems.add(new QuickActionEntry(createFragment(), "NEW", view));
            } else {
                // INVISIBLE keeps the button's space in the toolbar, and clearing the listener
                // makes it inert.
                view.setVisibility(View.INVISIBLE);
                view.setOnClickListener(null);
            }
        }
    }

    /**
     * Phone variant, picked in onCreate; its body matches ModernQuickAction.
     */
    private class LegacyQuickActionItem extends QuickActionBase {
        @Override
        protected void setSelected(boolean selected) {
            final View view = findViewById(ViewIds.quick_actions_button);

            if (selected) {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(LaunchPadActivity.this);

                quickActionItems.add(new QuickActionEntry(createFragment(), "NEW", view));
            } else {
                view.setVisibility(View.INVISIBLE);
                view.setOnClickListener(null);
            }
        }
    }

    /**
     * Registered in onCreate for "gd_authorized_state_changed"; a false value closes the launch
     * pad, a true one is ignored. It is unregistered in onDestroy.
     */
    private final EventBus.Listener<Boolean> finishListener = new EventBus.Listener<Boolean>() {
        @Override
        public void onEvent(Boolean eventArgs) {
            if (!eventArgs) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exits before any view is set up; onDestroy then runs with null presenters, which is why
        // it null-checks them.
        if (!LauncherConfig.getInstance().isInitialized()) {
            finish();
            return;
        }

        // Read once here; updateLayout applies it as bottom padding in one layout state.
        favoritesPadding = getResources().getDimensionPixelOffset(DimenIds.apps_list_bottom_padding);

        setContentView(LayoutIds.activity_launchpad);

        initGdAndroid();

        // Must precede the quick-action init and initViews, which both read controller.
        loadController();

        EventBus.postEvent(new EventBus.Event("launcher_opened"));
        EventBus.register(finishListener, Boolean.class, "gd_authorized_state_changed");

        // Must be set before initQuickActions, whose reselection loop reads it and which clears it
        // afterwards.
        restored = savedInstanceState != null;

        if (restored) {
            // Restored before initViews so both adapters get the saved drag mode from the start.
            movementMode = (PanelAction) savedInstanceState.getSerializable("MOVEMENT_MODE_EXTRA_KEY");
        }

        // A new instance always starts here with a null tab, so this yields "APPS";
        // restoreQuickActions may switch it to "NEW" later.
        if (selectedTab == null) {
            selectedTab = "APPS";
        }

        findViewById(ViewIds.logout_button).setOnClickListener(this);

        QuickActionBase quickItems = UiUtils.isTablet(this) ? new ModernQuickAction() : new LegacyQuickActionItem();
        // Runs before initQuickActions so that the "NEW" entry is already in quickActionItems when
        // entries are reselected.
        quickItems.init();

        initQuickActions();
        // initViews creates both adapters; setupSearch and updateMovementState need them, and
        // updateLayout reads favoritesAdapter.
        initViews();
        setupSearch();
        updateMovementState(movementMode);

        // Comes after initViews and initQuickActions, so a restored pane is opened on top of the
        // default apps-tab state.
        restoreQuickActions(savedInstanceState);

        SecurityProvider securityProvider = SecurityProviderFactory.create();
        CertificateProvider certificateProvider = CertificateProviderFactory.getInstance();

        View.OnClickListener shieldClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops onStop from posting "hidden" and stops onUserLeaveHint from finishing the
                // launch pad while the security screen is in front.
                securityOpened = true;

                SecurityStatusActivity.start(LaunchPadActivity.this);
            }
        };

        // Server dismiss status then arrives through onDismissStatusChanged.
        controller.getLaunchActionBuilder().setDismissListener(this);

        favoritesDismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GdLogger.logInfoTagged(this, "Customization Service", "mDismissFirstTimeFavPopup onClick received");
                // Stores the flag locally first, relayouts so the hint disappears, and then sends
                // the change.
                controller.getLaunchActionBuilder().setFirstTimePopupDismissed(true);
                updateLayout();
                controller.getLaunchActionBuilder().sendDismissChanges();
            }
        });

        View.OnClickListener markClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                securityOpened = true;

                startActivity(new Intent(LaunchPadActivity.this, LauncherAssignedProfilesActivity.class));
            }
        };

        // The tablet and phone presenters differ only in how they find their view.
        shieldPresenter = UiUtils.isTablet(this) ?
                new LauncherShieldPresenter(securityProvider, shieldClickListener) :
                new BisShieldPresenter(securityProvider, shieldClickListener);

        markPresenter = UiUtils.isTablet(this) ?
                new LauncherMarkPresenter(certificateProvider, markClickListener) :
                new CertificatesMarkPresenter(certificateProvider, markClickListener);

        // Sets the first visibility; the constructors have already set the description and
        // subscribed the listeners.
        shieldPresenter.refresh();
        markPresenter.refresh();

        // Keeps the keyboard hidden on start unless the activity was recreated while searching.
        if (!movementMode.equals(PanelAction.SEARCH)) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

    }

    /**
     * Reopens the quick-actions pane if it was open when state was saved. A new fragment instance
     * always differs from the one in the container, so the replace transaction runs.
     */
    private void restoreQuickActions(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getBoolean("QUICK_ACTIONS_MODE_KEY")) {

            showPane(new ApplicationListFragment());

            selectedTab = "NEW";

            final int viewId = ViewIds.quick_actions_button;
            findViewById(viewId).setActivated(true);

            final String quickActionsString = getResources().getString(StringIds.quick_actions_expanded);
            // The content description is set to the expanded text; onClick later flips it when the
            // button is tapped.
            findViewById(viewId).setContentDescription(quickActionsString);

            if (UiUtils.isTablet(this)) {
                final TextView quickActionsTitle = (TextView) findViewById(ViewIds.quick_actions_title);
                quickActionsTitle.setText(quickActionsString);
            }

            // In phone landscape the search button is hidden while the pane is open; onClick shows
            // it again when the pane collapses.
            if (!UiUtils.isTablet(this) && !UiUtils.isPortrait(this)) {
                findViewById(ViewIds.search_button).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from initViews only in MOVE_OUTSIDE mode; it hides the favorites strip when it has no
     * items and restores the toolbar chrome.
     */
    private void updateEmptyState() {
        setSectionsEmpty(favoritesAdapter.getApps().isEmpty());
        setSearchVisibility(true);
    }

    /**
     * Entering SEARCH hides the drop zone at once. The method does not relayout itself, so callers
     * follow with updateMovementState or updateLayout.
     */
    private void setMovementMode(PanelAction mode) {
        if (mode == PanelAction.SEARCH) {
            findViewById(ViewIds.favorites_drop_zone).setVisibility(View.GONE);
        }

        movementMode = mode;
        appsAdapter.setDragMode(mode);
        favoritesAdapter.setDragMode(mode);
    }

    /**
     * Builds the apps grid with one column per LayoutUtils column. Its drag helper reports a limit
     * equal to the current size of the whole item repository, read on each call.
     */
    private void initAppsRecycler() {
        final int spanCount = LayoutUtils.getColumnCount(this);

        appsRecycler.setLayoutManager(new GridLayoutManager(this, spanCount));

        final TransformedItemRepository sections = controller.getSectionProvider();
        final DragSectionsHelper dragSectionsHelper = new DragSectionsHelper(this, this) {
            @Override
            public int getFavoritesLimit() {
                return sections.getItems().size();
            }
        };

        appsAdapter = new AppsAdapter(this, sections, dragSectionsHelper, false);
        appsAdapter.setDragMode(movementMode);
        appsAdapter.setFilter(new ViewTypeFilter(ViewType.SECTIONS));
        appsAdapter.setLongClickListener(this);
        appsRecycler.setAdapter(appsAdapter);

        // The hint text and the grid both route drops to the grid's helper, so dropping on the
        // hint counts as a drop on the apps side.
        favoritesHintView.setOnDragListener(dragSectionsHelper);
        appsRecycler.setOnDragListener(dragSectionsHelper);

        // Reordering inside the grid is handled by ItemTouchHelper, separately from cross-list
        // drags.
        final ItemTouchHelper touchHelper = new ItemTouchHelper(new ReorderCallback(appsAdapter, this));
        touchHelper.attachToRecyclerView(appsRecycler);

        appsAdapter.setDragMarker(new DragMarker() {
        });
        appsAdapter.setActionListener(actionListener);

        // Shows the apps_empty_text hint when the grid has no items and hides it otherwise.
        appsAdapter.setEmptyStateListener(new AppsAdapter.EmptyStateListener() {
            @Override
            public void onEmptyStateChanged(PanelAction newMode, boolean isEmpty) {
                setFavoritesEmpty(isEmpty);
            }
        });

        setFavoritesEmpty(appsAdapter.getApps().isEmpty());
    }

    /**
     * Tells the drag handler which recycler and which view ids form the apps side and the
     * favorites side. Each instance supplies its own maximum count. SectionDragListener types an
     * item dropped on its sections side FAVORITES and caps that side, so its sections side is the
     * favorites list here (and setSectionsEmpty is about favorites).
     */
    private abstract class DragSectionsHelper extends SectionDragListener {
        /**
         * The constructor passes its two callbacks to the superclass in swapped order, followed by
         * the activity.
         */
        DragSectionsHelper(DragCallback dragStateListener, SectionListener listener) {

            super(listener, dragStateListener, LaunchPadActivity.this);
        }

        @Override
        public RecyclerView getFavoritesView() {

            return appsRecycler;
        }

        @Override
        public List<Integer> getFavoriteIds() {

            // View ids of the apps side: the hint text and the grid.
            return Arrays.asList(ViewIds.apps_empty_text, ViewIds.apps_recycler);
        }

        @Override
        public RecyclerView getSectionsView() {

            return favoritesRecycler;
        }

        @Override
        public List<Integer> getSectionIds() {

            // Drops on any of these views land on the favorites side, including the first-time
            // hint and the dismiss popup; onDropped relies on the popup being a target.
            return Arrays.asList(ViewIds.favorites_first_time_hint, ViewIds.favorites_dismiss_popup, ViewIds.favorites_dismiss_button, ViewIds.favorites_empty_text, ViewIds.favorites_recycler, ViewIds.favorites_drop_zone);
        }
    }

    /**
     * Collects the grid adapter's items, then the favorites adapter's, into one list. The list is
     * always saved locally and sent only when save is true: onSaveInstanceState passes false and
     * onDropped passes true.
     */
    private void saveChanges(boolean save) {
        GdLogger.logDebugTagged(LaunchPadActivity.this, "Customization Service", "saveChanges called, it will save and send changes");
        List<SectionedItem> addedToFav = new ArrayList<>();
        addedToFav.addAll(appsAdapter.getApps());
        addedToFav.addAll(favoritesAdapter.getApps());
        controller.getLaunchActionBuilder().saveChanges(addedToFav);
        if (save) {
            controller.getLaunchActionBuilder().sendChanges(addedToFav);
        }
    }

    /**
     * Re-runs updateMovementState with the current mode; onDropped uses it to restore chrome after
     * a drop.
     */
    private void applyMovementMode() {
        updateMovementState(movementMode);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Multi-window mode changes the favorites strip width and scrolling rules in updateLayout.
        updateLayout();
    }

    private void initGdAndroid() {
        GDAndroid.getInstance().activityInit(this);
    }

    /**
     * Reset in onStart and set by the shield and certificate-mark click handlers before they open
     * their screens.
     */
    private boolean securityOpened;

    @Override
    protected void onStart() {
        super.onStart();

        securityOpened = false;

        // Posts visible on every start; onStop posts the matching hidden event.
        EventBus.post(Boolean.TRUE, "launchpad_activity_visibility_change");
    }

    @Override
    protected void onStop() {
        // No hidden event is posted when the stop was caused by opening the security or
        // certificates screen.
        if (!securityOpened) {
            EventBus.post(Boolean.FALSE, "launchpad_activity_visibility_change");
        }

        super.onStop();
    }

    /**
     * If the user leaves without having opened the security or certificates screen, the launch pad
     * finishes with no exit animation. Otherwise it stays, and only an active search is closed.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (!securityOpened) {
            backPressed = false;
            finish();
        } else if (movementMode == PanelAction.SEARCH) {
            searchView.close();
            setMovementMode(PanelAction.MOVE_OUTSIDE);
        }
    }

    /**
     * A down touch that no view consumed while the search field has focus goes to the search view
     * instead of the activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final View currentFocus = getCurrentFocus();

            if (currentFocus != null && currentFocus.getId() == ViewIds.search_edit_text)
                return searchView.dispatchTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        EventBus.unregister(finishListener);

        // Both presenters are null if onCreate returned early.
        if (shieldPresenter != null) {
            shieldPresenter.unregister();
        }

        if (markPresenter != null) {
            markPresenter.unregister();
        }

        super.onDestroy();
    }

    private void updateSearchState(boolean search) {
        final boolean hasApplications = !favoritesAdapter.getApps().isEmpty();

        if (UiUtils.isTablet(this) || !!UiUtils.isPortrait(this)) {
            setSearchVisibility(search && hasApplications && movementMode == PanelAction.SEARCH);
        }
    }

    /**
     * Swaps the launcher header for the search header. In phone landscape it also hides the title,
     * logo, divider and toolbar buttons; setSearchVisibility(true) puts them back.
     */
    private void hideSearchPanels() {
        findViewById(ViewIds.search_header).setVisibility(View.VISIBLE);
        findViewById(ViewIds.launcher_header).setVisibility(View.GONE);

        if (!UiUtils.isTablet(this) && !UiUtils.isPortrait(this)) {
            findViewById(ViewIds.toolbar_divider).setVisibility(View.GONE);
            findViewById(ViewIds.title).setVisibility(View.GONE);
            findViewById(ViewIds.toolbar_logo).setVisibility(View.GONE);
            findViewById(ViewIds.toolbar_buttons).setVisibility(View.GONE);
            searchView.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records this activity as the current one on every resume.
        registerLauncher();

        // After a pause, reselects entries while wasPaused is still true, so an open quick-actions
        // entry stays open instead of collapsing.
        if (wasPaused) {
            for (QuickActionEntry quickActionItem : quickActionItems) {
                quickActionItem.setSelected(quickActionItem.key.equals(selectedTab));
            }
        }

        wasPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
    }

    /**
     * Shared by both adapters. A null section is ignored, and a non-null one launches itself from
     * this activity.
     */
    private final AppsAdapter.ActionListener actionListener = new AppsAdapter.ActionListener() {
        @Override
        public void onAppSelected(BaseSection quickActionViewModel) {
            if (quickActionViewModel != null) {
                quickActionViewModel.launch(LaunchPadActivity.this);
            }
        }

        @Override
        public void onAppClick() {
            if (movementMode == PanelAction.SEARCH) {
                return;
            }

            // Outside search, when the popup was dismissed and favorites are empty, the drop zone
            // that updateLayout hid is shown so the item can be dropped; onMoveFinished hides it
            // again.
            if (favoritesAdapter.getApps().isEmpty() && controller.getLaunchActionBuilder().isFirstTimeFavPopupDismissed()) {
                findViewById(ViewIds.favorites_drop_zone).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Compares by instance, so a different fragment always replaces the current one. commit() is
     * asynchronous, so the fragment is attached later.
     */
    private void replaceFragment(Fragment fragment, int id) {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.findFragmentById(id) != fragment) {
            fragmentManager
                    .beginTransaction()
                    .replace(id, fragment)
                    .commit();
        }
    }

    private void registerLauncher() {
        ActivityTracker.getInstance().setCurrentActivity(this);
    }

    /**
     * The separate search button exists only in phone landscape; it enters SEARCH and applies the
     * mode right away.
     */
    private void setupSearch() {
        if (!UiUtils.isTablet(this) && !UiUtils.isPortrait(this)) {
            findViewById(ViewIds.search_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMovementMode(PanelAction.SEARCH);
                    updateMovementState(movementMode);
                }
            });
        }

        searchView = (AppsSearchView) findViewById(ViewIds.apps_search_view);
        searchView.setOnQueryTextListener(new AppsSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String q) {
                // The query is lowercased in the default locale before it becomes the prefix. Both
                // branches filter the grid: an empty query puts back the sections filter, and any
                // other text swaps in the prefix filter.
                final String query = q.toLowerCase(Locale.getDefault());
                AppsAdapter adapter;
                Filter2<SectionedItem> filter;

                if (TextUtils.isEmpty(query)) {
                    adapter = appsAdapter;
                    filter = sectionsFilter;
                } else {
                    searchFilter.setPrefix(query);
                    adapter = appsAdapter;
                    filter = searchFilter;
                }

                adapter.setFilter(filter);
                updateSearchState(!TextUtils.isEmpty(query));

                // Returning false leaves the event to the search view's own handling.
                return false;
            }
        });

        searchView.setOnCloseListener(new AppsSearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Closing the search always returns to MOVE_OUTSIDE and restores the chrome.
                setMovementMode(PanelAction.MOVE_OUTSIDE);
                updateMovementState(movementMode);

                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMovementMode(PanelAction.SEARCH);
            }
        });

        searchView.setOnFocusChangedListener(new AppsSearchView.OnFocusChangedListener() {

            @Override
            public boolean onFocusChanged(boolean isFocused) {
                // The mode stays SEARCH while the field is focused or still holds text. Example:
                // focus leaves with "ma" typed, so the mode stays SEARCH; with an empty field it
                // becomes MOVE_OUTSIDE.
                setMovementMode(isFocused || !searchView.getText().isEmpty() ? PanelAction.SEARCH : PanelAction.MOVE_OUTSIDE);
                updateLayout();
                return false;
            }
        });
    }

    /**
     * SEARCH swaps in the search header; any other mode restores the toolbar chrome. Both then
     * relayout the favorites area.
     */
    private void updateMovementState(PanelAction mode) {
        if (mode == PanelAction.SEARCH) {
            hideSearchPanels();
        } else {
            updateSearchVisibility();
        }

        updateLayout();
    }

    private void initQuickActions() {
        // Only the apps tab needs showing here; a "NEW" tab is opened later by
        // restoreQuickActions.
        if (selectedTab.equals("APPS")) {
            if (UiUtils.isTablet(this)) {
                findViewById(ViewIds.apps_pane).setVisibility(View.VISIBLE);
                findViewById(ViewIds.quick_actions_pane).setVisibility(View.GONE);
            } else {
                showAppsTab();
            }
        }

        // Runs while restored and wasPaused may still be set, so this reselection never collapses
        // an open entry.
        for (QuickActionEntry quickActionItem : quickActionItems) {
            quickActionItem.setSelected(quickActionItem.key.equals(selectedTab));
        }

        // From here on, a click on the open entry toggles it closed in
        // QuickActionEntry.setSelected.
        restored = false;
        wasPaused = false;

        LauncherButtonView button = LauncherButtonView.findIn(this);

        // When icon customization is on, uses the ACTIVE icon for the screen density. A null icon
        // is logged and the button keeps its default image.
        if (IconManager.getInstance().isEnabled()) {
            final UiUtils.Density deviceType = UiUtils.getScreenDensity(this);
            final Drawable drawable = IconManager.getInstance().getIcon(deviceType, IconStore.IconVariant.ACTIVE);

            if (drawable != null) {
                button.setButtonImageDrawable(drawable);
            } else {
                GdLogger.logWarningTagged(this, "Customization Service", "Failed to apply customization : load icon for " + deviceType + " failed");
            }
        }

        button.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Marks the close as a back press so finish plays the exit animation; super.onBackPressed
        // is not called.
        backPressed = true;

        finish();
    }

    @Override
    public void finish() {
        // The transition is overridden after finishing: back or close plays the exit animation,
        // and any other path plays none.
        super.finish();

        if (backPressed) {
            overridePendingTransition(0, AnimIds.launchpad_exit);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // Close and logout both fall through to finish at the end; the other ids return before it.
        if (id == ViewIds.close_button) {
            backPressed = true;
        } else if (id == ViewIds.logout_button) {
            // Result code 100 is set before logging out, so the caller receives it when the launch
            // pad finishes.
            setResult(100);

            LauncherConfig.getInstance().logout();
        } else {
            if (id == ViewIds.quick_actions_button) {
                boolean selected = false;

                // The activated state is read before the entries are toggled, so true means the
                // pane is open and this click will collapse it. The description and
                // phone-landscape search button are set for that outcome.
                for (int state : v.getDrawableState()) {
                    if (state == android.R.attr.state_activated) {
                        selected = true;
                        break;
                    }
                }

                if (!UiUtils.isTablet(this) && !UiUtils.isPortrait(this))
                    findViewById(ViewIds.search_button).setVisibility(selected ? View.VISIBLE : View.GONE);
                String quickActionsString = selected ? v.getResources().getString(StringIds.quick_actions_collapsed) : v.getResources().getString(StringIds.quick_actions_expanded);
                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END);
                v.setContentDescription(quickActionsString);

                if (UiUtils.isTablet(this)) {
                    final TextView quickActionsTitle = (TextView) findViewById(ViewIds.quick_actions_title);
                    quickActionsTitle.setText(quickActionsString);
                }
            }

            // Only the entry whose view was clicked is selected; every other entry is deactivated.
            for (QuickActionEntry quickActionItem : quickActionItems) {
                quickActionItem.setSelected(quickActionItem.viewId == id);
            }

            return;
        }

        finish();
    }

    private void showAppsTab() {
        findViewById(ViewIds.apps_container).setVisibility(View.VISIBLE);
        findViewById(ViewIds.quick_actions_container).setVisibility(View.INVISIBLE);
    }

    /**
     * Acts only in phone landscape, and only for true: it restores the title, logo, divider and
     * buttons and hides the search header. Each view is null-checked before use.
     */
    private void setSearchVisibility(boolean visible) {
        if (!UiUtils.isTablet(this) && !UiUtils.isPortrait(this)) {
            if (visible) {
                if (findViewById(ViewIds.title) != null)
                    findViewById(ViewIds.title).setVisibility(View.VISIBLE);

                if (findViewById(ViewIds.toolbar_logo) != null)
                    findViewById(ViewIds.toolbar_logo).setVisibility(View.VISIBLE);

                if (findViewById(ViewIds.toolbar_divider) != null)
                    findViewById(ViewIds.toolbar_divider).setVisibility(View.VISIBLE);

                if (findViewById(ViewIds.search_header) != null)
                    findViewById(ViewIds.search_header).setVisibility(View.GONE);

                if (findViewById(ViewIds.toolbar_buttons) != null)
                    findViewById(ViewIds.toolbar_buttons).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The favorites cap comes from the max_favorites integer resource. The adapter shares the
     * grid's section provider and differs only in its FAVORITES filter.
     */
    private void initFavorites() {
        final int favoritesCount = getResources().getInteger(IntegerIds.max_favorites);
        final DragSectionsHelper dragHelper = new DragSectionsHelper(LaunchPadActivity.this, LaunchPadActivity.this) {

            @Override
            public int getFavoritesLimit() {
                return favoritesCount;
            }
        };

        favoritesAdapter = new AppsAdapter(this, controller.getSectionProvider(), dragHelper, true);
        favoritesAdapter.setFilter(new ViewTypeFilter(ViewType.FAVORITES));
        favoritesAdapter.setDragMode(movementMode);
        favoritesAdapter.setLongClickListener(this);
        favoritesRecycler.setAdapter(favoritesAdapter);
        // The empty text, first-time hint and dismiss popup and button are all drop targets, so a
        // drop on them while favorites are empty still adds a favorite.
        emptyFavoritesView.setOnDragListener(dragHelper);
        findViewById(ViewIds.favorites_first_time_hint).setOnDragListener(dragHelper);
        findViewById(ViewIds.favorites_dismiss_popup).setOnDragListener(dragHelper);
        findViewById(ViewIds.favorites_dismiss_button).setOnDragListener(dragHelper);

        GdLogger.logInfoTagged(LaunchPadActivity.this, "Customization Service", "initFavoritesRecyclerView, isFirstTimeFavPopupDismissed(): " + controller.getLaunchActionBuilder().isFirstTimeFavPopupDismissed());

        favoritesRecycler.setOnDragListener(dragHelper);
        favoritesRecycler.addItemDecoration(spacingDecoration);
        findViewById(ViewIds.favorites_drop_zone).setOnDragListener(dragHelper);
        final ItemTouchHelper touchHelper = new ItemTouchHelper(new ReorderCallback(favoritesAdapter, this));
        touchHelper.attachToRecyclerView(favoritesRecycler);
        favoritesAdapter.setDragMarker(new DragMarker() {
        });
        favoritesAdapter.setActionListener(actionListener);
        favoritesAdapter.setEmptyStateListener(new AppsAdapter.EmptyStateListener() {
            @Override
            public void onEmptyStateChanged(PanelAction newMode, boolean isEmpty) {
                setSectionsEmpty(isEmpty);

                // Worked cases: empty in SEARCH gives visible false, so nothing is restored;
                // non-empty in MOVE_OUTSIDE gives visible true, and outside search the toolbar
                // comes back.
                final boolean visible = !(isEmpty && movementMode != PanelAction.MOVE_OUTSIDE);

                setSearchVisibility(visible && movementMode != PanelAction.SEARCH);
                updateLayout();
            }
        });
        // Sets the initial state from the adapter directly, because the empty-state listener only
        // fires on later changes.
        setSearchVisibility(!favoritesAdapter.getApps().isEmpty() && movementMode != PanelAction.SEARCH);
        setSectionsEmpty(favoritesAdapter.getApps().isEmpty());

        updateLayout();
    }

    private void loadController() {
        controller = LauncherController.getInstance();
    }

    /**
     * Skips all work while a drag is in edit mode. It picks one of three states from the dismissed
     * flag and whether favorites are empty, then sizes the favorites strip and its spacing.
     */
    private void updateLayout() {
        if (ignoreUpdates) {
            return;
        }
        // On tablets and in portrait the drop zone is at least half the screen wide.
        if (UiUtils.isTablet(this) || !!UiUtils.isPortrait(this)) {
            findViewById(ViewIds.favorites_drop_zone).setMinimumWidth(LayoutUtils.getScreenWidth(this) / 2);
        }
        if (!controller.getLaunchActionBuilder().isFirstTimeFavPopupDismissed() && favoritesAdapter.getApps().isEmpty()) {
            //if never dismissed yet but nothing added, show hint only
            findViewById(ViewIds.favorites_drop_zone).setVisibility(movementMode == PanelAction.SEARCH ? View.GONE : View.VISIBLE);
            findViewById(ViewIds.favorites_first_time_hint).setVisibility(View.VISIBLE);
            emptyFavoritesView.setVisibility(View.GONE);
            appsRecycler.setPadding(0, 0, 0, 0);
        } else if (controller.getLaunchActionBuilder().isFirstTimeFavPopupDismissed() && favoritesAdapter.getApps().isEmpty()) {
            //if dismissed with nothing added, show dismiss texts
            findViewById(ViewIds.favorites_drop_zone).setVisibility(View.GONE);
            findViewById(ViewIds.favorites_first_time_hint).setVisibility(View.GONE);
            emptyFavoritesView.setVisibility(View.VISIBLE);
            appsRecycler.setPadding(0, 0, 0, favoritesPadding);
        } else {
            //if dismissed before but something added, show hint
            findViewById(ViewIds.favorites_drop_zone).setVisibility(movementMode == PanelAction.SEARCH ? View.GONE : View.VISIBLE);
            findViewById(ViewIds.favorites_first_time_hint).setVisibility(View.GONE);
            emptyFavoritesView.setVisibility(View.GONE);
            appsRecycler.setPadding(0, 0, 0, 0);
        }

        final Resources res = getResources();
        // The count is raised to at least 1, so the divisor below stays positive for a positive
        // column count. Example: 4 columns, 6 items, a 1080 px screen and 200 px cells give a
        // margin of (1080/4 − 200)/2 = 35 px.
        final int itemCount = Integer.max(favoritesAdapter.getItemCount(), 1);
        final int spanCount = LayoutUtils.getColumnCount(this);
        final ViewGroup.LayoutParams recyclerViewLayoutParams = favoritesRecycler.getLayoutParams();
        int margin;

        // With fewer items than columns, a fixed margin from resources is used instead of
        // spreading the items across the screen.
        if (itemCount < spanCount) {
            recyclerViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            margin = res.getDimensionPixelOffset(DimenIds.favorites_item_margin);
        } else {
            final int cellWidth = res.getDimensionPixelSize(DimenIds.favorites_item_width);

            margin = (LayoutUtils.getScreenWidth(this) / Integer.min(spanCount, itemCount) - cellWidth) / 2;
        }

        final int width;

        // Tablets fill the parent and multi-window wraps. On phones, up to one row of items spans
        // the screen minus the side inset, and more items wrap their content.
        if (UiUtils.isTablet(this) || isInMultiWindowMode()) {
            if (!isInMultiWindowMode()) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        } else {
            width = itemCount <= spanCount
                    ? (int) (LayoutUtils.getScreenWidth(this) - getResources().getDimension(DimenIds.favorites_side_inset))
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        recyclerViewLayoutParams.width = width;

        spacingDecoration.setSpacing(margin, margin);

        favoritesRecycler.setLayoutParams(recyclerViewLayoutParams);

        favoritesAdapter.setItemWidth(res.getDimensionPixelSize(DimenIds.favorites_item_width));

        // A new layout manager is set on every call, capturing the current itemCount. Horizontal
        // scroll is allowed on tablets, in multi-window, or when items outnumber columns.
        favoritesRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return UiUtils.isTablet(LaunchPadActivity.this) || isInMultiWindowMode() || itemCount > spanCount;
            }
        });
    }

    /**
     * Finds the views before the adapters are built; apps_empty_text is the hint the grid's
     * empty-state listener toggles. The favorites setup ends with updateLayout, which needs both
     * recyclers.
     */
    private void initViews() {
        appsRecycler = (RecyclerView) findViewById(ViewIds.apps_recycler);
        favoritesRecycler = (RecyclerView) findViewById(ViewIds.favorites_recycler);
        favoritesHintView = (TextView) findViewById(ViewIds.apps_empty_text);
        emptyFavoritesView = (TextView) findViewById(ViewIds.favorites_empty_text);
        favoritesDismissView = (TextView) findViewById(ViewIds.favorites_dismiss_button);

        initAppsRecycler();
        initFavorites();

        if (movementMode == PanelAction.MOVE_OUTSIDE) {
            updateEmptyState();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false during search, so the long click is not consumed and no mode change
        // happens.
        if (movementMode == PanelAction.SEARCH) {
            return false;
        }

        setMovementMode(PanelAction.MOVE_OUTSIDE);
        updateMovementState(movementMode);

        return true;
    }

    private void updateSearchVisibility() {
        // Restores the toolbar in MOVE_OUTSIDE or when favorites exist; a false value changes
        // nothing in setSearchVisibility.
        setSearchVisibility(movementMode == PanelAction.MOVE_OUTSIDE || !favoritesAdapter.getApps().isEmpty());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the item lists locally without sending them. The two keys are read back by
        // onCreate and restoreQuickActions.
        saveChanges(false);
        outState.putBoolean("QUICK_ACTIONS_MODE_KEY", "NEW".equals(selectedTab));
        outState.putSerializable("MOVEMENT_MODE_EXTRA_KEY", movementMode);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDropped(boolean dismissed) {
        GdLogger.logDebugTagged(LaunchPadActivity.this, "Customization Service", "onItemStateChanged called after onDrag finished");
        // Restores the toolbar only when favorites remain after the drop; in phone landscape
        // nothing is hidden when favorites are empty.
        setSearchVisibility(!favoritesAdapter.getApps().isEmpty());
        applyMovementMode();
        // Every finished drop both saves and sends the combined item list.
        saveChanges(true);
        // dragging an icon while the dismiss popup is still shown counts as confirming the dismiss
        if (!controller.getLaunchActionBuilder().isFirstTimeFavPopupDismissed() && dismissed && findViewById(ViewIds.favorites_dismiss_popup).getVisibility() == View.VISIBLE) {
            GdLogger.logVerbose(LaunchPadActivity.this, "onItemStateChanged: user dragged the icon on dismiss popup before clicking the dismiss button");
            controller.getLaunchActionBuilder().setFirstTimePopupDismissed(true);
            updateLayout();
            controller.getLaunchActionBuilder().sendDismissChanges();
        }
    }

    @Override
    public void setSectionsEmpty(boolean hidden) {
        // True hides the favorites strip, false shows it.
        favoritesRecycler.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setFavoritesEmpty(boolean shouldDisplay) {
        // True shows the apps-side hint text, false removes it from layout.
        favoritesHintView.setVisibility(shouldDisplay ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMoveFinished() {
        // Hides the drop zone that onAppClick may have shown, in the dismissed-and-empty state.
        if (favoritesAdapter.getApps().isEmpty() && controller.getLaunchActionBuilder().isFirstTimeFavPopupDismissed()) {
            findViewById(ViewIds.favorites_drop_zone).setVisibility(View.GONE);
        }

        // Ends the layout freeze that onDragStateChanged started.
        ignoreUpdates = false;
    }

    @Override
    public void onDragStateChanged(boolean isInEditMode) {
        // While editing, layout updates are frozen and the search view is disabled; both are
        // re-enabled when edit mode ends.
        ignoreUpdates = isInEditMode;
        searchView.setEnabled(!isInEditMode);
    }

    @Override
    public void onDismissStatusChanged(boolean dismissStatus) {
        GdLogger.logInfo(LaunchPadActivity.class, "favDismissStatusReceived received from PersonalizationManager dismissStatus: " + dismissStatus);

        // a dismiss already stored locally is not reverted by the server
        if (!dismissStatus && controller.getLaunchActionBuilder().isFirstTimeFavPopupDismissed()) {
            GdLogger.logWarningTagged(LaunchPadActivity.this, "Customization Service", "local setting for dismiss already true but server returned false. just ignore");
            return;
        }

        // Otherwise the server value is taken, true or false, and the layout is redrawn to show or
        // hide the hint.
        controller.getLaunchActionBuilder().setFirstTimePopupDismissed(dismissStatus);

        updateLayout();
    }

    /**
     * Base for the risk shield. Its constructor sets the click listener, then sets the description
     * and subscribes for risk changes. Subclasses supply only the view lookup, which runs inside
     * this constructor.
     */
    private abstract class ShieldPresenter implements SecurityProvider.RiskListener {
        private final SecurityProvider model;

        ShieldPresenter(SecurityProvider securityProvider, View.OnClickListener shieldClickListener) {
            model = securityProvider;
            setClickListener(shieldClickListener);
            bind();
        }

        private void bind() {
            // The description is set from the current level; onRiskLevelChanged updates it for
            // each later level.
            getView().setContentDescription(describe(model.getRiskLevel()));
            model.addListener(this);
        }

        private CharSequence describe(Severity level) {
            return getString(StringIds.bis_shield_description, level.getLabel());
        }

        public void refresh() {
            // Relies on Severity ordinal order: only levels declared after NONE show the
            // shield, and only when the provider is enabled.
            boolean showShield = getModel().isEnabled() && getModel().getRiskLevel().ordinal() > Severity.NONE.ordinal();

            GdLogger.logDebugTagged(this, "LAUNCHER_LIB LBIS", "show shield:" + showShield);

            getView().setVisibility(showShield ? View.VISIBLE : View.GONE);
        }

        void unregister() {
            // Called from onDestroy so the provider stops calling back into a destroyed activity.
            this.model.removeListener(this);
        }

        protected abstract View getView();

        void setClickListener(View.OnClickListener shieldClickListener) {
            getView().setOnClickListener(shieldClickListener);
        }

        @Override
        public void onRiskLevelChanged(Severity level) {
            getView().setContentDescription(describe(level));
            // Updates the spoken description before visibility so both reflect the new level.
            refresh();
        }

        SecurityProvider getModel() {
            return model;
        }
    }

    /**
     * Base for the certificate mark. Its constructor sets the description and subscribes before
     * attaching the click listener. Status changes only re-check visibility; the description keeps
     * the status read at bind time.
     */
    private abstract class MarkPresenter implements CertificateProvider.StatusListener {
        private final CertificateProvider model;

        public MarkPresenter(CertificateProvider provider, View.OnClickListener markClickListener) {
            model = provider;
            bind();
            setClickListener(markClickListener);
        }

        private void bind() {
            getView().setContentDescription(describe(model.getStatus()));
            model.addListener(this);
        }

        private CharSequence describe(Severity level) {
            return getString(StringIds.certificates_mark_description, level.getLabel());
        }

        public void refresh() {
            // Visibility depends only on the provider's shouldShowMark, not on a severity
            // threshold as in the shield.
            boolean showMark = getModel().shouldShowMark();

            GdLogger.logDebugTagged(this, "LAUNCHER_LIB LCERT", "show mark:" + showMark);

            getView().setVisibility(showMark ? View.VISIBLE : View.GONE);
        }

        void unregister() {
            // Called from onDestroy, paired with the subscription made in bind.
            this.model.removeListener(this);
        }

        protected abstract View getView();

        void setClickListener(View.OnClickListener shieldClickListener) {
            getView().setOnClickListener(shieldClickListener);
        }

        @Override
        public void onStatusChanged(Severity level) {
            refresh();
        }

        CertificateProvider getModel() {
            return model;
        }
    }

    /**
     * Tablet shield: finds bis_shield in this activity's layout.
     */
    private class LauncherShieldPresenter extends ShieldPresenter {
        LauncherShieldPresenter(SecurityProvider vModel, View.OnClickListener shieldClickListener) {
            super(vModel, shieldClickListener);
        }

        @Override
        protected View getView() {
            return findViewById(ViewIds.bis_shield);
        }
    }

    /**
     * Phone shield: located through BisShieldView.findIn.
     */
    private class BisShieldPresenter extends ShieldPresenter {
        BisShieldPresenter(SecurityProvider vModel, View.OnClickListener shieldClickListener) {
            super(vModel, shieldClickListener);
        }

        @Override
        protected View getView() {
            return BisShieldView.findIn(LaunchPadActivity.this);
        }
    }

    /**
     * Tablet mark: finds certificates_mark in this activity's layout.
     */
    private class LauncherMarkPresenter extends MarkPresenter {
        LauncherMarkPresenter(CertificateProvider provider, View.OnClickListener markClickListener) {
            super(provider, markClickListener);
        }

        @Override
        protected View getView() {
            return findViewById(ViewIds.certificates_mark);
        }
    }

    /**
     * Phone mark: located through CertificatesMarkView.getCertMarkView.
     */
    private class CertificatesMarkPresenter extends MarkPresenter {
        CertificatesMarkPresenter(CertificateProvider provider, View.OnClickListener markClickListener) {
            super(provider, markClickListener);
        }

        @Override
        protected View getView() {
            return CertificatesMarkView.getCertMarkView(LaunchPadActivity.this);
        }
    }

}
