package com.garrobex.ema.ui.applications;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 *
 * This is a wrapper class that adds a header to an adapter. The header will be an empty view
 * that can be styled as needed.
 *
 */


public class HeaderSpinnerAdapter implements SpinnerAdapter, ListAdapter {
    /**
     * Position 0 is always the header. Every other position p maps to p - 1 in the wrapped
     * adapter.
     */
    protected Context context;
    protected LayoutInflater inflater;
    protected SpinnerAdapter wrappedAdapter;
    protected int layoutId;

    /**
     * Constructor
     *
     * @param wrapped
     *            Adapter to wrap
     * @param layoutId
     *            layout id of the header view to inflate.
     * @param context
     *            Android context
     */
    public HeaderSpinnerAdapter(final SpinnerAdapter wrapped, final int layoutId, final Context context) {
        super();
        this.wrappedAdapter = wrapped;
        this.context = context;
        this.layoutId = layoutId;

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // The header row is disabled, so not all items are enabled.
        return false;
    }

    /**
     * Returns number of elements in the list + 1 (header row)
     */
    @Override
    public int getCount() {
        int baseCount = wrappedAdapter.getCount();

        // An empty wrapped adapter gives 0 rows, never a lone header. With 3 wrapped items the
        // count is 4.
        if(baseCount == 0) return 0;
        return baseCount + 1;
    }

    /**
     * Returns empty view for header position, forwards call to delegate otherwise
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return new View(context);
        }
        // convertView is not forwarded because a recycled view may be the header's plain View. All
        // rows share one view type, so recycling does not tell them apart.
        return wrappedAdapter.getDropDownView(position - 1, null, parent);
    }


    /**
     * Returns null for header position, forwards call to delegate otherwise
     */
    @Override
    public Object getItem(int position) {
        if (position == 0) {
            return null;
        }
        return wrappedAdapter.getItem(position - 1);
    }

    /**
     * -1 for header position, forwards call to delegate otherwise
     */
    @Override
    public long getItemId(int position) {
        // return -1 to make it obvious that header is not in the range of the items
        if (position < 1) {
            // Position 0 yields -1.
            return position - 1;
        }
        return wrappedAdapter.getItemId(position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Implementation of the view for this drop down.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The collapsed spinner always shows the header layout, never the selected item.
        return inflater.inflate(layoutId, parent, false);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * forwards call to delegate
     */
    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    /**
     * forwards call to delegate
     */
    @Override
    public boolean isEmpty() {
        // Stays consistent with getCount, which is 0 exactly when the wrapped adapter is empty.
        return wrappedAdapter.isEmpty();
    }

    /**
     * false for header position, forwards call to delegate otherwise
     */
    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }

    /**
     * forwards call to delegate
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go to the wrapped adapter, so its data changes refresh the spinner.
        wrappedAdapter.registerDataSetObserver(observer);
    }

    /**
     * forwards call to delegate
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrappedAdapter.unregisterDataSetObserver(observer);
    }
}
