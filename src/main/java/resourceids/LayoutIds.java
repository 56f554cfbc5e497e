package resourceids;

import com.brarovia.mobilefusion.client.R;

/**
 * Layout ids the launcher screens and list rows use, under the names their code calls them.
 */
public final class LayoutIds {
    public static final int PERSONALIZATION_ITEM = R.layout.personalization_item;
    public static final int APP_ITEM = R.layout.app_item;
    public static final int applicationList = R.layout.application_list;
    public static final int priorityHeader = R.layout.priority_header;
    public static final int clickableItem = R.layout.clickable_item;
    public static final int relativeTime = R.layout.relative_time;
    public static final int groupItem = R.layout.group_item;
    public static final int taskItem = R.layout.task_item;
    public static final int activity_launchpad = R.layout.activity_launchpad;
    public static final int appsSearchView = R.layout.apps_search_view;
    public static final int securityStatusActivity = R.layout.security_status_activity;
    public static final int LAUNCHER_BUTTON = R.layout.launcher_button;
}
