/*
 * Adapts a list of ComplianceReportItem objects into list rows that show a title, a compliant or
 * non-compliant label and, for non-compliant items, optional reason, action and description lines
 * plus a button that opens ApplicationsActivity. getView drives everything: it picks strings by
 * the item's ThreatType through getTitle, builds per-detail reason text through getMessage (which
 * uses getReason as a format pattern), and maps the item's summary to an action message through
 * getActionMessage. All text lookups go through the stored Context, and unknown types are logged
 * as warnings and yield null.
 */
package com.garrobex.ema.ui.compliance;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garrobex.ema.ui.applications.ApplicationsActivity;
import com.garrobex.ema.uiservicecontract.ComplianceReportItem;
import com.brarovia.mobilefusion.client.R;

import java.util.List;

import logging.ReportLogger;

public class ComplianceReportAdapter extends BaseAdapter {
    /**
     * Used only to warn when getTitle or getReason meets a ThreatType that no case handles.
     */
    private final ReportLogger logger = ReportLogger.getInstance();
    private final List<ComplianceReportItem> itemList;
    private final int listItemLayout = R.layout.compliance_report_item;
    private final Context context;
    private final LayoutInflater inflater;


    /**
     * The list is stored as given, not copied, so getCount and getView always read its current
     * contents.
     */
    ComplianceReportAdapter(List<ComplianceReportItem> complianceReportItems, Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemList = complianceReportItems;
        this.context = context;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are inserted or removed ahead
        // of a row.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ComplianceReportItem item = itemList.get(position);

        // Rows are recycled: a non-null view still holds the previous item's text and
        // visibilities, which is why both branches below set every child's visibility.
        if (view == null) {
            view = inflater.inflate(listItemLayout, viewGroup, false);
        }

        TextView titleTextView = view.findViewById(R.id.buds_compliance_report_item_title);
        TextView messageTextView = view.findViewById(R.id.buds_compliance_report_item_message);
        TextView dateTextView = view.findViewById(R.id.buds_compliance_report_item_date);
        TextView reasonTextView = view.findViewById(R.id.buds_compliance_report_item_reason);
        TextView isCompliantTextView = view.findViewById(R.id.buds_compliance_report_item_is_compliant_text);
        Button OpenWorkApps = view.findViewById(R.id.buds_compliance_report_work_apps);

        // Assigned on every bind, replacing any listener left on a recycled row; the clicked view
        // itself is ignored.
        OpenWorkApps.setOnClickListener(this::openWorkApps);

        // When getTitle returns null (no type, or an unhandled one) the title text is cleared
        // rather than left from a recycled row.
        titleTextView.setText(getTitle(item));

        // An item whose isBlocking() is true is rendered with the compliant label in the success
        // color, and every detail line and the button are hidden.
        if (item.isBlocking()) {
            isCompliantTextView.setText(R.string.compliant);
            isCompliantTextView.setTextColor(ContextCompat.getColor(viewGroup.getContext(), R.color.success_color));
            messageTextView.setVisibility(View.GONE);
            dateTextView.setVisibility(View.GONE);
            reasonTextView.setVisibility(View.GONE);
            OpenWorkApps.setVisibility(View.GONE);

        } else {
            // Defaults to the generic label; only the two attestation-failure types get their own
            // non-compliant wording.
            int notCompliantMessage = R.string.not_compliant;
            if (item.getThreatType() == ComplianceReportItem.ThreatType.SAFETY_NET_ATTESTATION_FAILED) {
                notCompliantMessage = R.string.safety_net_attestation_failed_non_compliant;
            } else if (item.getThreatType() == ComplianceReportItem.ThreatType.PLAY_INTEGRITY_ATTESTATION_FAILED) {
                notCompliantMessage = R.string.play_integrity_attestation_failed_non_compliant;
            }
            isCompliantTextView.setText(notCompliantMessage);
            isCompliantTextView.setTextColor(ContextCompat.getColor(viewGroup.getContext(), R.color.error_color));
            String reasonMessage = getMessage(item);
            String message = getActionMessage(item);
            // The item's description is what fills the date field.
            String date = item.getDescription();

            // Each optional line is shown only when its text is non-empty, so a null or "" result
            // hides the view instead of leaving an empty gap.
            if (reasonMessage != null && reasonMessage.length() > 0) {
                reasonTextView.setVisibility(View.VISIBLE);
                reasonTextView.setText(reasonMessage);
            } else {
                reasonTextView.setVisibility(View.GONE);
            }
            if (message != null && message.length() > 0) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(message);
            } else {
                messageTextView.setVisibility(View.GONE);
            }
            if (date != null && date.length() > 0) {
                dateTextView.setVisibility(View.VISIBLE);
                dateTextView.setText(date);
            } else {
                dateTextView.setVisibility(View.GONE);
            }
            // The work-apps button appears only for non-compliant items marked resolvable.
            OpenWorkApps.setVisibility(item.isResolvable() ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    /**
     * Starts ApplicationsActivity from the adapter's own Context, not from the clicked view's
     * context.
     */
    private void openWorkApps(View view) {
        Intent intent = new Intent(context, ApplicationsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Maps each ThreatType to a title string; the three password types share one title, and both
     * attestation types share the SafetyNet title.
     */
    private String getTitle(ComplianceReportItem item) {
        ComplianceReportItem.ThreatType type = item.getThreatType();
        if (type == null) {
            return null;
        }

        int stringRes;
        switch (type) {
            case COMPROMISED:
                stringRes = R.string.rooted_status;
                break;
            case SIDELOAD:
                stringRes = R.string.device_sideload_compliance_title;
                break;
            case SYSTEM_MALWARE:
                stringRes = R.string.device_system_malware_compliance_title;
                break;
            case MALWARE:
                stringRes = R.string.device_malware_compliance_title;
                break;
            case PASSWORD:
            case PASSWORD_WORKSPACE:
            case PASSWORD_DEVICE_AND_WORKSPACE:
                stringRes = R.string.device_password_compliance_title;
                break;
            case OUT_OF_CONTACT:
                stringRes = R.string.device_out_of_contact_compliance_title;
                break;
            case OS_RESTRICTED:
                stringRes = R.string.required_os_version;
                break;
            case HARDWARE_RESTRICTED:
                stringRes = R.string.required_hardware_version;
                break;
            case SECURITY_SOFTWARE_OBSOLETE:
                stringRes = R.string.required_security_patch;
                break;
            case MANDATORY_MISSING:
                stringRes = R.string.required_work_apps;
                break;
            case MANDATORY_OBSOLETE:
                stringRes = R.string.required_work_apps_updated;
                break;
            case OPTIONAL_OBSOLETE:
                stringRes = R.string.optional_work_apps_updated;
                break;
            case UNKNOWN_PRESENT:
                stringRes = R.string.non_assigned_apps;
                break;
            case BLACKLIST_INSTALLED:
                stringRes = R.string.blacklist_apps;
                break;
            case SAFEWIFI:
                stringRes = R.string.device_insecure_wifi_compliance_title;
                break;
            case MITMDETECTION:
                stringRes = R.string.device_insecure_network_compliance_title;
                break;
            case SAFETY_NET_ATTESTATION_FAILED:
            case PLAY_INTEGRITY_ATTESTATION_FAILED:
                stringRes = R.string.safety_net_attestation_failed_compliance_title;
                break;
            case UES_THREAT_DETECTED:
                stringRes = R.string.blackberry_protect_threat_detected;
                break;
            // Reached by any ThreatType added later without a case here; the null return clears
            // the row title.
            default:
                logger.log(ReportLogger.WARNING, ComplianceReportAdapter.class, "Invalid compliance type value: " + type);
                return null;
        }
        return context.getString(stringRes);
    }

    /**
     * Returns a format pattern rather than finished text: getMessage feeds each detail into it
     * with String.format, so these strings are expected to carry a %s placeholder.
     */
    private String getReason(ComplianceReportItem item) {
        ComplianceReportItem.ThreatType type = item.getThreatType();
        if (type == null) {
            return null;
        }

        int stringRes;
        switch (type) {
            case COMPROMISED:
                stringRes = R.string.rooted_status_reason;
                break;
            case SIDELOAD:
                stringRes = R.string.device_sideload_compliance_reason;
                break;
            case SYSTEM_MALWARE:
                stringRes = R.string.device_system_malware_compliance_reason;
                break;
            case MALWARE:
                stringRes = R.string.device_malware_compliance_reason;
                break;
            case PASSWORD:
                stringRes = R.string.device_password_compliance_reason;
                break;
            case PASSWORD_WORKSPACE:
                stringRes = R.string.workspace_password_compliance_reason;
                break;
            case PASSWORD_DEVICE_AND_WORKSPACE:
                stringRes = R.string.device_and_workspace_passwords_compliance_reason;
                break;
            case OUT_OF_CONTACT:
                stringRes = R.string.device_out_of_contact_compliance_reason;
                break;
            case OS_RESTRICTED:
                stringRes = R.string.required_os_version_reason;
                break;
            case HARDWARE_RESTRICTED:
                stringRes = R.string.required_hardware_version_reason;
                break;
            case SECURITY_SOFTWARE_OBSOLETE:
                stringRes = R.string.required_security_patch_reason;
                break;
            case MANDATORY_MISSING:
                stringRes = R.string.required_work_apps_reason;
                break;
            case MANDATORY_OBSOLETE:
                stringRes = R.string.required_work_apps_updated_reason;
                break;
            case OPTIONAL_OBSOLETE:
                stringRes = R.string.optional_work_apps_updated_reason;
                break;
            case UNKNOWN_PRESENT:
                stringRes = R.string.non_assigned_apps_reason;
                break;
            case BLACKLIST_INSTALLED:
                stringRes = R.string.blacklist_apps_reason;
                break;
            case SAFEWIFI:
                stringRes = R.string.device_insecure_wifi_compliance_reason;
                break;
            case MITMDETECTION:
                stringRes = R.string.device_insecure_network_compliance_reason;
                break;
            case SAFETY_NET_ATTESTATION_FAILED:
            case PLAY_INTEGRITY_ATTESTATION_FAILED:
            // These types have no reason text; an empty pattern formats to "" for every detail, so
            // one detail yields "" (reason line hidden), while two yield "\r\n", which is
            // non-empty and shows the line.
            case UES_THREAT_DETECTED:
                return "";
            default:
                logger.log(ReportLogger.WARNING, ComplianceReportAdapter.class, "Invalid compliance type value: " + type);
                return null;
        }
        return context.getString(stringRes);
    }

    /**
     * Builds one formatted line per detail, joined by "\r\n"; with no details or a null list it
     * returns null and the reason line is hidden regardless of type.
     */
    private String getMessage(ComplianceReportItem item) {
        String reason = getReason(item);
        List<String> details = item.getDetails();
        // A null reason means no type or an unhandled one, so a generic pattern stands in to still
        // list the details.
        if (reason == null) {
            reason = "%s - Unknown reason";
        }

        // One formatted reason line per detail entry
        String result = null;
        // Example: pattern "%s is missing" with details ["A", "B"] gives "A is missing\r\nB is
        // missing"; a pattern without %s ignores the detail and repeats the same text per entry.
        if (details != null && details.size() > 0) {
            for (String detail : details) {
                result = (result == null ? "" : result + "\r\n") + String.format(reason, detail);
            }
        }
        return result;
    }

    /**
     * Turns the item's summary keyword into a localized action message; matching is exact and
     * case-sensitive.
     */
    private String getActionMessage(ComplianceReportItem item) {
        String action = item.getSummary();
        if (action == null) {
            return null;
        }

        int stringRes;
        if (action.equals("wipe")) {
            stringRes = R.string.wipe_message;
        } else if (action.equals("unmanage")) {
            stringRes = R.string.unmanage_message;
        } else if (action.equals("untrust")) {
            stringRes = R.string.untrust_message;
        } else {
            // Any other summary, including an empty one, yields null, which hides the action line.
            return null;
        }
        return context.getString(stringRes);
    }

}
