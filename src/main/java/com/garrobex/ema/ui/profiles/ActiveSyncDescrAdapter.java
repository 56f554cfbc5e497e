/*
 * Shows a list of name/value rows, each drawn either as two text fields or as a name beside a
 * checkbox. getItemViewType picks the checkbox form when the row's name matches one of three SSL
 * labels from string resources, ignoring case. getView then inflates the layout for that type. The
 * views found in a new layout are wrapped in a Row holder and stored as the view's tag, so a
 * recycled view is filled through the same holder without searching its children again.
 */
package com.garrobex.ema.ui.profiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brarovia.mobilefusion.client.R;

/**
 * Each row string is "name\rvalue". The value is split off with limit -1, so an empty value
 * ("Host\r") stays an empty string.
 */
public class ActiveSyncDescrAdapter extends BaseAdapter {

    /**
     * Own copy of the caller's array, taken in the constructor, so later writes to the caller's
     * array do not change the list.
     */
    private final String[] rows;
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * Lets getView fill a row the same way whether its value is shown as text or as a checkbox
     * state.
     */
    interface Row {
        void setName(String name);

        void setValue(String value);
    }

    private static class TextRow implements Row {
        private final TextView nameView;
        private final TextView valueView;

        TextRow(TextView nameView, TextView valueView) {
            this.nameView = nameView;
            this.valueView = valueView;
        }

        @Override
        public void setName(String name) {
            nameView.setText(name);
        }

        @Override
        public void setValue(String value) {
            valueView.setText(value);
        }

    }

    private static class CheckBoxRow implements Row {
        private final TextView nameView;
        private final CheckBox checkBox;

        CheckBoxRow(TextView nameView, CheckBox checkBox) {
            this.nameView = nameView;
            this.checkBox = checkBox;
        }

        @Override
        public void setName(String name) {
            nameView.setText(name);
        }

        @Override
        public void setValue(String value) {
            // Only "true", in any letter case, checks the box; an empty value or any other text
            // leaves it unchecked.
            checkBox.setChecked(Boolean.parseBoolean(value));
        }
    }

    ActiveSyncDescrAdapter(Context context, String[] rows) {
        this.rows = rows.clone();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.rows.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public String getItem(int position) {
        String[] data = this.rows[position].split("\r", -1);
        // A row with no "\r" splits into a single element, so reading index 1 throws
        // ArrayIndexOutOfBoundsException.
        return data[1];
    }

    public String getName(int position) {
        String[] data = this.rows[position].split("\r");
        return data[0];
    }

    @Override
    public int getItemViewType(int position) {
        // Only the name part is needed here, so no split limit is given. For example, a row whose
        // name is the incoming SSL label in a different letter case still gets type 1.
        String name = rows[position].split("\r")[0];
        if (context.getResources().getString(R.string.active_sync_ssl_title).equalsIgnoreCase(name) || context.getResources().getString(R.string.pim_incoming_ssl).equalsIgnoreCase(name) || context.getResources().getString(R.string.pim_outgoing_ssl).equalsIgnoreCase(name)) {
            return 1;
        }
		return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both values getItemViewType returns, 0 and 1, so the list hands getView only
        // a recycled view of the same type, and the tag cast to Row fits that view's layout.
        return 2;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row;
        String[] data = this.rows[position].split("\r", -1);
        String name = data[0];
        String value = data[1];

        if (convertView == null) {
            // getItemViewType returns only 0 or 1, so one of the two cases below always sets row.
            row = null;
            switch (getItemViewType(position)) {
                case 0:
                    convertView = inflater.inflate(R.layout.active_sync_descr_item, null);
                    TextView nameTextView = convertView.findViewById(R.id.active_sync_descr_param_name_text);
                    TextView valueTextView = convertView.findViewById(R.id.active_sync_descr_param_value_text);
                    row = new TextRow(nameTextView, valueTextView);
                    break;

                case 1:
                    convertView = inflater.inflate(R.layout.active_sync_descr_item_check_box, null);
                    nameTextView = convertView.findViewById(R.id.active_sync_descr_check_box_param_name_text);
                    CheckBox checkBox = convertView.findViewById(R.id.active_sync_descr_check_box_view);
                    row = new CheckBoxRow(nameTextView, checkBox);
                    break;

                default:
                    break;
            }
            if (row != null) {
                convertView.setTag(row);
            }
        } else {
            // A recycled view carries the holder that was set when it was first inflated.
            row = (Row) convertView.getTag();
        }

        if (row != null) {
            row.setName(name);
            row.setValue(value);
        }
        return convertView;
    }

}
