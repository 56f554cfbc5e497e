package resources;

import com.brarovia.mobilefusion.client.R;

/**
 * View ids of the launch pad's search view, navigation items and right pane.
 */
public final class Ids {

    public static final int searchButton = R.id.search_button;
    public static final int queryEditText = R.id.query_edit_text;
    public static final int clearButton = R.id.clear_button;
    public static final int settingsItem = R.id.settings_item;
    public static final int bisItem = R.id.bis_item;
    public static final int certItem = R.id.cert_item;
    public static final int createNewItem = R.id.create_new_item;
    public static final int quickActionsContainer = R.id.quick_actions_container;
    public static final int statusContainer = R.id.status_container;
    public static final int topPane = R.id.top_pane;
}
