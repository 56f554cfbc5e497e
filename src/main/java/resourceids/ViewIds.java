package resourceids;

import com.brarovia.mobilefusion.client.R;

/**
 * View ids the launcher screens and list rows use, under the names their code calls them.
 */
public final class ViewIds {
    public static final int clickableFrame = R.id.clickable_frame;
    public static final int groupFrame = R.id.group_frame;
    public static final int tint = R.id.tint;
    public static final int icon = R.id.icon;
    public static final int headerText = R.id.header_text;
    public static final int relativeTime = R.id.relative_time;
    public static final int label = R.id.label;
    public static final int description = R.id.description;
    public static final int clickTarget = R.id.click_target;
    public static final int background = R.id.background;
    public static final int priorityIcon = R.id.priority_icon;
    public static final int HEADER = R.id.header;
    public static final int TITLE = R.id.title;
    public static final int ICON = R.id.icon;
    public static final int ITEM_CONTAINER = R.id.item_container;
    public static final int OVERLAY = R.id.overlay;
    public static final int APP_ICON = R.id.app_icon;
    public static final int APP_LABEL = R.id.app_label;
    public static final int apps_container = R.id.apps_container;
    public static final int apps_empty_text = R.id.apps_empty_text;
    public static final int apps_pane = R.id.apps_pane;
    public static final int apps_recycler = R.id.apps_recycler;
    public static final int apps_search_view = R.id.apps_search_view;
    public static final int bis_shield = R.id.bis_shield;
    public static final int certificates_mark = R.id.certificates_mark;
    public static final int close_button = R.id.close_button;
    public static final int favorites_dismiss_button = R.id.favorites_dismiss_button;
    public static final int favorites_dismiss_popup = R.id.favorites_dismiss_popup;
    public static final int favorites_drop_zone = R.id.favorites_drop_zone;
    public static final int favorites_empty_text = R.id.favorites_empty_text;
    public static final int favorites_first_time_hint = R.id.favorites_first_time_hint;
    public static final int favorites_recycler = R.id.favorites_recycler;
    public static final int launcher_header = R.id.launcher_header;
    public static final int logout_button = R.id.logout_button;
    public static final int quick_actions_button = R.id.quick_actions_button;
    public static final int quick_actions_container = R.id.quick_actions_container;
    public static final int quick_actions_pane = R.id.quick_actions_pane;
    public static final int quick_actions_title = R.id.quick_actions_title;
    public static final int right_pane = R.id.right_pane;
    public static final int search_button = R.id.search_button;
    public static final int search_edit_text = R.id.query_edit_text;
    public static final int search_header = R.id.search_header;
    public static final int title = R.id.title;
    public static final int toolbar_buttons = R.id.toolbar_buttons;
    public static final int toolbar_divider = R.id.toolbar_divider;
    public static final int toolbar_logo = R.id.toolbar_logo;
    public static final int recyclerView = R.id.recycler_view;
}
