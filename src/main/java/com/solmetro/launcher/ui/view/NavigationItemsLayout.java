/*
 * Frame layout that, after its normal layout pass, collects four navigation items and orders them
 * by which ones are visible. It then hands them to ViewSpacing.distribute along with an optional
 * overlapping view. Unless the fields hold preset values, the item map and the order are rebuilt
 * from child ids and visibility on every layout.
 */
package com.solmetro.launcher.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import views.ViewSpacing;

import resources.Ids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationItemsLayout extends FrameLayout {
    private List<NavigationAction> actionsOrder;
    private Map<NavigationAction, View> navigationActions;
    private View overlappingView;

    enum NavigationAction {
        SETTINGS,
        BIS,
        CREATE_NEW,
        CERT
    }

    public NavigationItemsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationItemsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NavigationItemsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Falls back to an order computed from current visibility, which is recomputed on each call.
     */
    private List<NavigationAction> getActionsOrder() {
        if (actionsOrder != null) {
            return actionsOrder;
        }
        return getDefaultOrder();
    }

    /**
     * Children that are not found by id are stored as null values, so the map always has four
     * keys.
     */
    private Map<NavigationAction, View> getDefaultNavigationActionMap() {
        Map<NavigationAction, View> actionMap = new HashMap<>();
        actionMap.put(NavigationAction.SETTINGS, findViewById(Ids.settingsItem));
        actionMap.put(NavigationAction.BIS, findViewById(Ids.bisItem));
        actionMap.put(NavigationAction.CERT, findViewById(Ids.certItem));
        actionMap.put(NavigationAction.CREATE_NEW, findViewById(Ids.createNewItem));
        return actionMap;
    }

    private List<NavigationAction> getDefaultOrder() {
        // SETTINGS is always first, even if hidden. Example: if BIS, CERT and CREATE_NEW are all
        // visible, the order is SETTINGS, BIS, CREATE_NEW, CERT. If only CERT and CREATE_NEW are
        // visible, it is SETTINGS, CERT, CREATE_NEW. If none is visible, it is SETTINGS alone.
        List<NavigationAction> defaultOrder = new ArrayList<>();

        defaultOrder.add(NavigationAction.SETTINGS);
        if (isVisible(NavigationAction.BIS)) {
            defaultOrder.add(NavigationAction.BIS);
        } else if (isVisible(NavigationAction.CERT)) {
            defaultOrder.add(NavigationAction.CERT);
        }

        if (isVisible(NavigationAction.CREATE_NEW)) {
            defaultOrder.add(NavigationAction.CREATE_NEW);
        }

        if (isVisible(NavigationAction.BIS) && isVisible(NavigationAction.CERT)) {
            defaultOrder.add(NavigationAction.CERT);
        }
        return defaultOrder;
    }

    private Map<NavigationAction, View> getNavigationActionsMap() {
        if (navigationActions != null) {
            return navigationActions;
        }
        return getDefaultNavigationActionMap();
    }

    private boolean isVisible(NavigationAction navigationAction) {
        // A missing view, or one that is INVISIBLE or GONE, counts as not visible.
        View view = getNavigationActionsMap().get(navigationAction);
        return view != null && view.getVisibility() == VISIBLE;
    }

    private List<View> toViews(Map<NavigationAction, View> actionViewMap, List<NavigationAction> actions) {
        List<View> actionViews = new ArrayList<>();
        for (NavigationAction action : actions) {
            // Actions without a map entry add null to the list.
            actionViews.add(actionViewMap.get(action));
        }
        return actionViews;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Map<NavigationAction, View> navigationActionsMap = getNavigationActionsMap();
        List<View> actionsList = toViews(navigationActionsMap, getActionsOrder());

        // The count passed is the map's size, which can be larger than the ordered list passed
        // with it.
        ViewSpacing.distribute(this,
                navigationActionsMap.size(),
                actionsList,
                overlappingView);
    }

    /**
     * Takes effect at the next layout pass.
     */
    public void setOverlappingView(View anchorView) {
        overlappingView = anchorView;
    }
}
