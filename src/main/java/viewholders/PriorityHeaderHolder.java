/*
 * Shows a priority section header whose tint, icon, text and text color all come from the item's
 * Severity. bind casts the item to PriorityHeaderItem and resolves color resource ids through
 * ContextCompat against the row's context. Construction goes only through create, which inflates
 * the header layout without attaching it.
 */
package viewholders;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import resourceids.DrawableIds;
import resourceids.LayoutIds;
import resourceids.PriorityColorIds;
import resourceids.ViewIds;
import rating.Severity;
import severity.SeverityMapper;
import listing.ListAdapter2.ItemViewHolder;
import listitems.ListItem;
import listitems.PriorityHeaderItem;

public class PriorityHeaderHolder extends ItemViewHolder {
    private final TextView textView;
    private final View tintView;
    private final ImageView iconView;

    /**
     * Switching on the enum needs a non-null priority, because a null value throws
     * NullPointerException. CRITICAL, HIGH and MEDIUM each get their own color, while LOW and
     * every other value, NONE included, share the low color.
     */
    private static int colorForPriority(Severity priority) {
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
     * SeverityMapper.getPriorityIcon.
     */
    private static int headerIconFor(Severity priority) {
        if (priority == Severity.LOW)
            return DrawableIds.lowPriorityIcon;

        // For example, NONE reaches this line, so its header uses the mapper's icon even though
        // its tint is the low color.
        return SeverityMapper.getPriorityIcon(priority);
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
        // colorForPriority runs first in bind, so a null priority fails here before the icon or
        // text is touched.
        tintView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), colorForPriority(phi.getPriority()))));
        iconView.setBackgroundResource(headerIconFor(phi.getPriority()));
        textView.setText(SeverityMapper.formatPriority(phi.getText(), phi.getPriority()));
        // getPriorityValue is treated as a color resource id and resolved to a color int here, the
        // same way TaskHolder colors its description.
        textView.setTextColor(ContextCompat.getColor(itemView.getContext(), SeverityMapper.getPriorityValue(phi.getPriority())));
    }
}
