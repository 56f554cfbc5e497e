package w2;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import f2.DrawableIds;
import f2.LayoutIds;
import f2.PriorityColorIds;
import f2.ViewIds;
import j2.Priority;
import severity.Severity;
import listing.ListAdapter2.ViewHolder;
import y2.ListItem;
import y2.PriorityHeaderItem;

/**
 * Header row for a priority group. The tint strip uses this class's own color table, while the
 * icon and text color come from Severity.
 */
public class PriorityHeaderHolder extends ViewHolder {
    private final TextView textView;
    private final View tintView;
    private final ImageView iconView;

    /**
     * CRITICAL, HIGH and MEDIUM have their own colors. LOW, NONE and any other value fall through
     * to the low color.
     */
    private static int colorForPriority(Priority priority) {
        switch (priority) {
            case CRITICAL:
                return PriorityColorIds.critical;
            case HIGH:
                return PriorityColorIds.high;
            case MEDIUM:
                return PriorityColorIds.medium;
            case LOW:
            default:
                return PriorityColorIds.low;
        }
    }

    public static PriorityHeaderHolder create(ViewGroup parent) {
        return new PriorityHeaderHolder(LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.priorityHeader, parent, false));
    }

    /**
     * LOW gets a dedicated header icon. Every other priority, NONE included, goes through
     * Severity.getPriorityIcon.
     */
    private static int headerIconFor(Priority priority) {
        if (priority == Priority.LOW)
            return DrawableIds.lowPriorityIcon;

        return Severity.getPriorityIcon(priority);
    }

    private PriorityHeaderHolder(View view) {
        super(view);
        tintView = view.findViewById(ViewIds.tint);
        iconView = view.findViewById(ViewIds.icon);
        textView = view.findViewById(ViewIds.headerText);
    }

    @Override
    public void bind(ListItem item) {
        PriorityHeaderItem phi = (PriorityHeaderItem) item;
        tintView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), colorForPriority(phi.getPriority()))));
        iconView.setBackgroundResource(headerIconFor(phi.getPriority()));
        // The header text is built from the item's text together with its priority.
        textView.setText(Severity.formatPriority(phi.getText(), phi.getPriority()));
        textView.setTextColor(ContextCompat.getColor(itemView.getContext(), Severity.getPriorityColor(phi.getPriority())));
    }
}
