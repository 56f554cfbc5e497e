/*
 * Fills every row of the profiles list from one shared layout, showing or hiding its icon, texts,
 * switch, arrow and configure button according to each ProfileItem. getView first separates out
 * button-only rows, then fills the icon and the first two messages. It then gives arrow rows
 * precedence over the item type, and otherwise passes the row to the bind method for switch or
 * button rows. Every row uses the same layout, and a recycled view may have shown any other item,
 * so each path sets the visibility of the widgets it relies on rather than trusting the layout
 * defaults.
 */
package com.garrobex.ema.ui.profiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarovia.mobilefusion.client.R;

import java.util.List;

public class ProfileItemsAdapter extends BaseAdapter {
    private final List<ProfileItem> items;
    private final Context context;

    /**
     * The single layout for all item types. getViewTypeCount is not overridden, so any recycled
     * row may come back for any item.
     */
    private final int layoutResId = R.layout.profiles_item;
    private final LayoutInflater inflater;

    public ProfileItemsAdapter(List<ProfileItem> items, Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.context = context;
    }

    enum ItemType {
        SWITCH_ITEM, BUTTON_ITEM, BUTTON_ONLY_ITEM, UCP_ITEM
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindSwitchItem(View rowview, ProfileItem item) {
        View arrowView = rowview.findViewById(R.id.home_arrow_layout);
        // Hidden here because a view recycled from an arrow row would otherwise keep its arrow
        // visible.
        arrowView.setVisibility(View.GONE);
        rowview.findViewById(R.id.configure_button).setVisibility(View.GONE);

        Switch profileSwitch = rowview.findViewById(R.id.home_assigned_switch);
        profileSwitch.setVisibility(View.VISIBLE);
        profileSwitch.setChecked(item.isChecked());
        // The listener is set on every bind, replacing the one from the view's previous item.
        profileSwitch.setOnTouchListener((view, motionEvent) -> handleSwitchTouch(item, view, motionEvent));
        TextView disablePimText = rowview.findViewById(R.id.profile_item_third_message);
        // Error takes precedence over checked: an errored row gets a disabled switch and its
        // disabledMessage even if it is checked.
        if (item.isError()) {
            profileSwitch.setEnabled(false);
            disablePimText.setVisibility(View.VISIBLE);
            disablePimText.setText(item.getDisabledMessage());
        } else if (item.isChecked()) {
            // A checked row shows no third message; switchLocked disables the switch only in this
            // checked state.
            if (item.isSwitchLocked()) {
                profileSwitch.setEnabled(false);
            } else {
                profileSwitch.setEnabled(true);
            }
            disablePimText.setVisibility(View.GONE);
        } else {
            profileSwitch.setEnabled(true);
            disablePimText.setVisibility(View.VISIBLE);
            disablePimText.setText(item.getThirdMessage());
        }
    }

    // Touches go to the item's click listener instead of toggling the switch directly
    private static boolean handleSwitchTouch(ProfileItem item, View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN calls the listener, so one press fires it once and not again on the
        // move and up events.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            item.getClickListener().onClick(view);
        }
        // Returning true consumes every touch, so the Switch never toggles itself; its checked
        // state changes only when the row is bound again from a ProfileItem.
        return true;
    }

    private void bindButtonItem(View view, ProfileItem item) {
        View arrowView = view.findViewById(R.id.home_arrow_layout);
        arrowView.setVisibility(View.GONE);
        Button configureButton = view.findViewById(R.id.configure_button);
        TextView configureText = view.findViewById(R.id.profile_item_third_message);
        // Flagged rows leave the third message and the button as the reused view had them.
        if (!item.isFlagged()) {
            configureText.setVisibility(View.VISIBLE);
            configureText.setText(item.getThirdMessage());
            if (item.isHighlighted()) {
                // The colour is set only for highlighted rows and is never reset here.
                configureText.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            }
            if (!item.isButtonHidden()) {
                configureButton.setVisibility(View.VISIBLE);
                configureButton.setOnClickListener(item.getClickListener());
                // Without button text, the button keeps the text it already has.
                if (item.getButtonText() != null) {
                    configureButton.setText(item.getButtonText());
                }
            } else {
                configureButton.setVisibility(View.GONE);
            }
        }
    }

    private void bindButtonOnlyItem(final View view, final ProfileItem item) {
        View arrowView = view.findViewById(R.id.home_arrow_layout);
        arrowView.setVisibility(View.GONE);
        // Hides the icon and the first two messages; getView makes them visible again when this
        // view is reused for another type.
        view.findViewById(R.id.profile_item_main_icon).setVisibility(View.GONE);
        view.findViewById(R.id.profile_item_first_message).setVisibility(View.GONE);
        view.findViewById(R.id.profile_item_second_message).setVisibility(View.GONE);
        Button configureButton = view.findViewById(R.id.configure_button);
        configureButton.setVisibility(View.VISIBLE);
        configureButton.setOnClickListener(item.getClickListener());
        if (item.getButtonText() != null) {
            configureButton.setText(item.getButtonText());
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ProfileItem item = (ProfileItem) getItem(position);
        View rowView = view;
        if (rowView == null) {
            // Inflated with the parent to get layout parameters but not attached, since an adapter
            // must leave attaching to the list.
            rowView = inflater.inflate(layoutResId, viewGroup, false);
        }

        if (ItemType.BUTTON_ONLY_ITEM == item.getItemType()) {
            bindButtonOnlyItem(rowView, item);
        } else {
            ImageView mainIcon = rowView.findViewById(R.id.profile_item_main_icon);
            mainIcon.setImageDrawable(item.getIcon());
            mainIcon.setVisibility(View.VISIBLE);

            TextView firstTextView = rowView.findViewById(R.id.profile_item_first_message);
            firstTextView.setText(item.getFirstMessage());
            firstTextView.setVisibility(View.VISIBLE);

            TextView secondTextView = rowView.findViewById(R.id.profile_item_second_message);
            secondTextView.setText(item.getSecondMessage());
            secondTextView.setVisibility(View.VISIBLE);

            // UCP rows always show the third message in the secondary colour. Arrow rows and rows
            // without a type hide it, and switch and button rows set it in their bind methods.
            if (ItemType.UCP_ITEM == item.getItemType()) {
                TextView thirdTextView = rowView.findViewById(R.id.profile_item_third_message);
                thirdTextView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
                thirdTextView.setText(item.getThirdMessage());
                thirdTextView.setVisibility(View.VISIBLE);
            } else if (item.hasArrow() || item.getItemType() == null) {
                rowView.findViewById(R.id.profile_item_third_message).setVisibility(View.GONE);
            }

            // This check runs after the type check above and overrides it: for example, a
            // SWITCH_ITEM with hasArrow true shows the arrow and no switch.
            if (item.hasArrow()) {
                Switch profileSwitch = rowView.findViewById(R.id.home_assigned_switch);
                profileSwitch.setVisibility(View.GONE);

                rowView.findViewById(R.id.home_arrow_layout).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.configure_button).setVisibility(View.GONE);
                ImageView arrowView = rowView.findViewById(R.id.home_assigned_work_arrow);
                arrowView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_next));
            } else {
                if (ItemType.SWITCH_ITEM == item.getItemType()) {
                    bindSwitchItem(rowView, item);
                } else if (ItemType.BUTTON_ITEM == item.getItemType()) {
                    bindButtonItem(rowView, item);
                } else {
                    // Reached for UCP rows without an arrow and for rows with a null type; both
                    // only get the switch hidden.
                    Switch profileSwitch = rowView.findViewById(R.id.home_assigned_switch);
                    profileSwitch.setVisibility(View.GONE);
                }
            }
        }
        return rowView;
    }
}
