/*
 * Package-private holder for date rows that shows the item's date as a time span relative to the
 * moment of binding.
 */
package viewholders;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import resourceids.LayoutIds;
import resourceids.ViewIds;
import listing.ListAdapter2.ItemViewHolder;
import listitems.DateItem;
import listitems.ListItem;

class RelativeTimeHolder extends ItemViewHolder {
    private final TextView textView;

    public static RelativeTimeHolder create(ViewGroup parent) {
        return new RelativeTimeHolder(LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.relativeTime, parent, false));
    }

    public RelativeTimeHolder(View view) {
        super(view);
        textView = view.findViewById(ViewIds.relativeTime);
    }

    @Override
    public void bind(ListItem item) {
        // bind requires a DateItem; any other ListItem throws ClassCastException.
        DateItem dateItem = (DateItem) item;
        // Now is read at bind time, so the text stays fixed until the row is bound again. The
        // third argument, 0, is the minimum resolution in milliseconds; the fourth is a DateUtils
        // flags value.
        textView.setText(DateUtils.getRelativeTimeSpanString(dateItem.getDate().getTime(), System.currentTimeMillis(),
                0, 524288).toString());
    }
}
