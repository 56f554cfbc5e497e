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
import resourceids.StringIds;
import resourceids.ViewIds;
import rating.Severity;
import severity.SeverityMapper;
import listing.ListAdapter2.ItemListener;
import listing.ListAdapter2.ItemViewHolder;
import listitems.ListItem;
import listitems.TaskItem;

public class TaskHolder extends ItemViewHolder {
    private final TextView labelView, descriptionView;
    private final ImageView iconView, backgroundView, priorityView;
    private final View clickTarget;

    private ItemListener listener;

    // helpers

    private static int labelResource(int state) {
        // Any nonzero state counts as done, so 1 and 7 both show labelDone and only 0 shows
        // labelTodo.
        return state != 0 ? StringIds.labelDone : StringIds.labelTodo;
    }

    public static TaskHolder create(ViewGroup parent, ItemListener listener) {
        return new TaskHolder(LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.taskItem, parent, false), listener);
    }

    private int backgroundFor(boolean selected) {
        return selected ? DrawableIds.selectedBackground : DrawableIds.defaultBackground;
    }

    /**
     * LOW and NONE map to 0, which clears the background when passed to setBackgroundResource;
     * other values, such as HIGH, take the mapper's icon.
     */
    private static int iconForPriority(Severity priority) {
        switch (priority) {
            case LOW:
            case NONE:
                return 0;
            default:
                return SeverityMapper.getPriorityIcon(priority);
        }
    }

    private static int iconBackground(int state) {
        // Like labelResource, any nonzero state selects the active icon.
        return state != 0 ? DrawableIds.activeIcon : DrawableIds.inactiveIcon;
    }

    public TaskHolder(View view, ItemListener listener) {
        super(view);
        this.listener = listener;
        labelView = view.findViewById(ViewIds.label);
        descriptionView = view.findViewById(ViewIds.description);
        iconView = view.findViewById(ViewIds.icon);
        clickTarget = view.findViewById(ViewIds.clickTarget);
        backgroundView = view.findViewById(ViewIds.background);
        priorityView = view.findViewById(ViewIds.priorityIcon);
    }

    @Override
    public void bind(ListItem item) {
        TaskItem task = (TaskItem) item;

        iconView.setBackgroundResource(iconBackground(task.getState()));
        // getPriorityValue is resolved as a color resource against the row's context, so the icon
        // tint follows the priority independently of the state-based background.
        iconView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), SeverityMapper.getPriorityValue(task.getPriority()))));
        clickTarget.setClickable(true);

        // Background choice reads the item's selected flag, so after a tap toggles that flag, this
        // line shows the change on the next bind.
        backgroundView.setBackgroundResource(backgroundFor(task.isSelected()));

        if (task.getPriority() == Severity.NONE || task.getPriority() == Severity.LOW) {
            // Resource 0 removes any badge left on a recycled row by an earlier higher-priority
            // task.
            priorityView.setBackgroundResource(0);
        } else {
            priorityView.setBackgroundResource(iconForPriority(task.getPriority()));
        }
        labelView.setText(labelResource(task.getState()));

        // A null text hides the description with GONE, which frees its space. A non-null text,
        // even an empty one, makes it visible and colors it by priority.
        if (task.getText() != null) {
            descriptionView.setText(task.getText());
            descriptionView.setTextColor(ContextCompat.getColor(itemView.getContext(), SeverityMapper.getPriorityValue(task.getPriority())));
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        clickTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the listener runs, so the listener sees the new
                // selection state on the same item object that was bound.
                task.setSelected(!task.isSelected());
                listener.onItemAction(item);
            }
        });
    }
}
