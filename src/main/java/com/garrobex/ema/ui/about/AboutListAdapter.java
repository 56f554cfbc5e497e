/*
 * Builds the five rows of the about list from one AboutStateData and counts taps for the debug
 * options screen. setAboutState stores the state and fills items; until then the list has no rows,
 * so no row builder reads a null state. getView inflates a new view for each row type on every
 * call. The activation row carries both the tap listener and the disable-debug-logging text, whose
 * reference the adapter keeps for onActivityResult and onDebugLoggingDisabled. Seven taps start
 * the debug options screen on the host activity, which forwards the result back here.
 */
package com.garrobex.ema.ui.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device2.ActivationChecker;
import app.device2.DeviceInfo;

import com.garrobex.ema.ui.DebugOptionsActivity;
import com.garrobex.ema.ui.EULAActivity;
import com.garrobex.ema.uiservicecontract.AboutStateData;
import com.brarovia.mobilefusion.client.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import logging.ReportLogger;
import dialogs.DialogHelper;

public class AboutListAdapter extends BaseAdapter {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Counts taps on the activation row. It resets when logging is disabled, or on a debug options
     * result once an activation row exists.
     */
    private int debugTapCount;
    /**
     * Points to the text in the most recently built activation row, and stays null until that row
     * is first created.
     */
    private TextView disableDebugLoggingText = null;
    private AboutStateData aboutState;
    private final List<ItemType> items = new ArrayList<>();

    /**
     * onVersionTapped casts context to Activity to start the debug options screen, so the adapter
     * must be created with an Activity, as AboutActivity does.
     */
    AboutListAdapter(Context context) {
        inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.context = context;
        debugTapCount = 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are not selectable list items; clicks go to listeners set on the row views
        // themselves.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemType type = items.get(position);
        // convertView is not reused. Every matched type inflates a new view, and only an unmatched
        // type returns convertView unchanged.
        View aboutItemView = convertView;
        switch (type) {
            case VERSION:
                aboutItemView = createVersionView(parent);
                break;
            case ORGANIZATION:
                aboutItemView = createOrganizationView(parent);
                break;
            case ACTIVATION_INFO:
                aboutItemView = createActivatedDeviceView(parent);
                break;
            case USER_INFO:
                aboutItemView = createUserInfoView(parent);
                break;
            case EULA:
                aboutItemView = createEulaView(parent);
                break;
            default:
                logger.log(ReportLogger.infoLevel, AboutListAdapter.class,
                        "ListAdapter getView called with unsupported position - position=" +
                                position);
                break;
        }
        return aboutItemView;
    }

    private enum ItemType {
        VERSION,
        ORGANIZATION,
        ACTIVATION_INFO,
        USER_INFO,
        EULA
    }

    private View createVersionView(ViewGroup parent) {
        View versionView = inflater.inflate(R.layout.about_item_version, parent, false);
        TextView version = versionView.findViewById(R.id.buds_about_item_text);
        version.setText(buildVersionText());

        return versionView;
    }

    private View createUserInfoView(ViewGroup parent) {
        View userInfoView = inflater.inflate(R.layout.about_item_user_information, parent, false);
        TextView userInfo = userInfoView.findViewById(R.id.buds_about_item_text);
        userInfo.setText(aboutState.getUserInfo());

        return userInfoView;
    }

    private View createEulaView(ViewGroup parent) {
        View eulaView = inflater.inflate(R.layout.about_item_eula, parent, false);
        LinearLayout eulaLink = eulaView.findViewById(R.id.eula_link);
        eulaLink.setOnClickListener((v) -> onEulaClicked(v));
        return eulaView;
    }

    private void onEulaClicked(View view) {
        Intent intent = new Intent(context, EULAActivity.class);
        // The EULA screen opens without its accept buttons.
        intent.putExtra("ShowEulaAcceptButtons", false);
        context.startActivity(intent);
    }

    private View createOrganizationView(ViewGroup parent) {
        View organizationView = inflater.inflate(R.layout.about_item_organization, parent, false);
        TextView orgText = organizationView.findViewById(R.id.buds_about_item_text);
        String organizationText = buildOrganizationText();
        orgText.setText(organizationText);
        return organizationView;
    }

    // The seventh tap opens the debug options; from the fourth tap on, the remaining taps are shown.
    private void onVersionTapped(View view) {
        debugTapCount++;
        if (debugTapCount == 7) {
            Intent intent = new Intent(context, DebugOptionsActivity.class);
            // This request code must match the one onActivityResult checks.
            int requestCode = 0;
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else if (debugTapCount > 3) {
            final int initialDebugTapCount = 7;
            // Taps four, five and six give 3, 2 and 1 remaining. The count is passed both as the
            // plural quantity and as the format argument.
            int tapsRemaining = initialDebugTapCount - debugTapCount;
            Resources resources = context.getResources();
            String plain =
                    resources.getQuantityString(R.plurals.debugLoggingTapsRemaining, tapsRemaining,
                            tapsRemaining);
            Toast.makeText(context, plain, Toast.LENGTH_SHORT).show();
        }
    }

    private void onDebugLoggingDisabled(View view) {
        // Turns debug logging off in both the activation checker and the logger, then resets the
        // counter so the tap count starts over.
        ActivationChecker.getInstance().setDebugLoggingMode(false);
        logger.setDebugEnabled(false);
        disableDebugLoggingText.setVisibility(View.INVISIBLE);
        debugTapCount = 0;
        Toast.makeText(context, R.string.debug_mode_disabled, Toast.LENGTH_SHORT).show();
    }

    private View createActivatedDeviceView(ViewGroup parent) {
        View activatedDeviceView =
                inflater.inflate(R.layout.about_item_activated_device, parent, false);
        int dateFormatStyle = DateFormat.MEDIUM;
        // Uses a medium date and short time in the default locale. The timestamp is read as
        // milliseconds since the epoch, which is what the Date constructor expects.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(dateFormatStyle, DateFormat.SHORT);
        String activationDate =
                String.format(context.getString(R.string.activated),
                        dateFormat.format(new Date(aboutState.getTimestamp())));
        StringBuilder activatedDeviceText = new StringBuilder();
        activatedDeviceText.append("Android " + DeviceInfo.getRelease() + "\n");
        activatedDeviceText.append(activationDate);

        // The logging status line is added only when logging is off.
        if (!aboutState.isLoggingEnabled()) {
            activatedDeviceText.append("\n");
            activatedDeviceText.append(context.getString(aboutState.getLoggingStatusResId()));
        }

        TextView activatedDeviceTextView =
                activatedDeviceView.findViewById(R.id.buds_about_item_text);
        activatedDeviceTextView.setText(activatedDeviceText.toString());

        // Each new activation row replaces this field, so later visibility changes apply only to
        // the newest row.
        disableDebugLoggingText =
                activatedDeviceView.findViewById(R.id.buds_about_item_disable_debug_logging_text);
        disableDebugLoggingText.setOnClickListener((v) -> onDebugLoggingDisabled(v));
        // Visibility follows the logger's current debug state each time the row is built.
        if (logger.isDebugEnabled()) {
            disableDebugLoggingText.setVisibility(View.VISIBLE);
        } else {
            disableDebugLoggingText.setVisibility(View.INVISIBLE);
        }

        // The tap counter listens on the whole activation row.
        activatedDeviceView.setOnClickListener((v) -> onVersionTapped(v));

        return activatedDeviceView;
    }

    private String buildVersionText() {
        // Builds three label-and-value lines joined by newlines, with no trailing newline. Values
        // are inserted as returned, so a null field shows as the text null.
        return context.getString(R.string.about_uem_client) + " " +
                aboutState.getVersion() +
                "\n" +
                context.getString(R.string.about_sdk_version) +
                " " +
                aboutState.getReleaseNotes() +
                "\n" + context.getString(R.string.about_launcher_version) +
                " " +
                aboutState.getContactEmail();
    }

    private String buildOrganizationText() {
        // Each non-empty field adds its own line ending in a newline, so missing fields leave no
        // blank lines. For example, an organization name plus a server URL with path p gives the
        // name and a newline, then the server label, a space, the host display name and /p.
        StringBuilder orgText = new StringBuilder();
        if (!TextUtils.isEmpty(aboutState.getBuildNumber())) {
            orgText.append(aboutState.getBuildNumber()).append("\n");
        }

        if (!TextUtils.isEmpty(aboutState.getOrganizationName())) {
            orgText.append(aboutState.getOrganizationName()).append("\n");
        }

        // The organization and license pair is written only when both are non-empty, joined by the
        // separator string and a space.
        if (!TextUtils.isEmpty(aboutState.getOrganization()) &&
                !TextUtils.isEmpty(aboutState.getLicenseText())) {
            orgText.append(aboutState.getOrganization())
                    .append(context.getString(R.string.about_seperator))
                    .append(" ")
                    .append(aboutState.getLicenseText())
                    .append("\n");
        }

        if (!TextUtils.isEmpty(aboutState.getPrivacyUrl())) {
            orgText.append(aboutState.getPrivacyUrl()).append("\n");
        }

        if (!TextUtils.isEmpty(aboutState.getTermsUrl())) {
            orgText.append(context.getString(R.string.about_telephone))
                    .append(" ")
                    .append(aboutState.getTermsUrl())
                    .append("\n");
        }

        if (!TextUtils.isEmpty(aboutState.getSupportUrl())) {
            orgText.append(context.getString(R.string.about_email))
                    .append(" ")
                    .append(aboutState.getSupportUrl())
                    .append("\n");
        }

        // The server line comes last and has no trailing newline. The path is appended only when
        // the URL itself is present.
        if (!TextUtils.isEmpty(aboutState.getServerUrl())) {
            orgText.append(context.getString(R.string.about_server_url))
                    .append(" ")
                    .append(DialogHelper.getHostDisplayName(aboutState.getServerUrl(),
                                                                context.getResources()));

            if (!TextUtils.isEmpty(aboutState.getServerPath())) {
                orgText.append("/").append(aboutState.getServerPath());
            }
        }

        return orgText.toString();
    }

    private void populateItems() {
        // Clearing first stops repeated setAboutState calls from duplicating rows; the order added
        // here is the display order.
        items.clear();
        items.add(ItemType.VERSION);
        items.add(ItemType.ORGANIZATION);
        items.add(ItemType.ACTIVATION_INFO);
        items.add(ItemType.USER_INFO);
        items.add(ItemType.EULA);
    }

    void setAboutState(AboutStateData aboutState) {
        this.aboutState = aboutState;
        populateItems();
        // Makes the list rebuild every row from the new state.
        notifyDataSetChanged();
    }

    public void onActivityResult(int requestCode, int resultCode) {
        final int debugOptionsActivityRequestCode = 0;
        final int disableDebugLogging = 10;
        // Acts only on the debug options request, and only after an activation row exists. Result
        // 10 shows the disable-logging text and any other result hides it; the counter restarts
        // either way.
        if (requestCode == debugOptionsActivityRequestCode && disableDebugLoggingText != null) {
            debugTapCount = 0;
            if (resultCode == disableDebugLogging) {
                disableDebugLoggingText.setVisibility(View.VISIBLE);
            } else {
                disableDebugLoggingText.setVisibility(View.INVISIBLE);
            }
        }
    }
}
