package resources;

import com.brarovia.mobilefusion.client.R;

/**
 * View ids of the launcher's badge, button and security status views.
 */
public final class ViewIds {

    public static final int BIS_BADGE_VIEW = R.id.bis_badge_view;
    public static final int BIS_SHIELD_VIEW = R.id.bis_shield_view;
    public static final int BUTTON_IMAGE = R.id.button_image;
    public static final int CERT_BADGE_ID = R.id.cert_badge_id;
    public static final int CERT_MARK_ID = R.id.cert_mark_id;
    public static final int ICON_VIEW_ID = R.id.icon_view_id;
    public static final int LAUNCHER_BUTTON_VIEW = R.id.launcher_button_view;
    public static final int OVAL_ICON_VIEW_ID = R.id.oval_icon_view_id;
    public static final int SECURITY_ICON_VIEW = R.id.security_icon_view;
    public static final int SECURITY_OVAL_VIEW = R.id.security_oval_view;
    public static final int backButton = R.id.back_button;
    public static final int recyclerView = R.id.security_status_list;
    public static final int scrollContainer = R.id.scroll_container;
    public static final int statusBackground = R.id.status_background;
    public static final int statusIcon = R.id.status_icon;
    public static final int statusText = R.id.status_text;
    public static final int toolbar = R.id.security_status_toolbar;

}
