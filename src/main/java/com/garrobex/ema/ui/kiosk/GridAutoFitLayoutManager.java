package com.garrobex.ema.ui.kiosk;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid layout manager that sets the span count from the available space, so each column is at
 * least columnWidth pixels wide.
 */
public class GridAutoFitLayoutManager extends GridLayoutManager {
    private int columnWidth;
    private boolean needsSpanRecalc = true;
    private int lastWidth;
    private int lastHeight;

    /**
     * Auto fit columnWidth dp
     *
     * @param context     The context
     * @param columnWidth The width column
     */
    GridAutoFitLayoutManager(Context context, int columnWidth) {
        // Starts with one span; the real count is set on the first layout once the size is known.
        super(context, 1);
        updateColumnWidth(context, columnWidth);
    }

    private void updateColumnWidth(Context context, int newColumnWidth) {
        int newColumnWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                newColumnWidth, context.getResources().getDisplayMetrics());
        // Zero or negative results and an unchanged width are ignored, so only a real change
        // forces a recount.
        if (newColumnWidthPx > 0 && newColumnWidthPx != columnWidth) {
            columnWidth = newColumnWidthPx;
            needsSpanRecalc = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();
        // Width and height are zero before the first measure, so the count waits for a real size.
        // The flag and the last size limit it to once per column width or view size change.
        if ((needsSpanRecalc || width != lastWidth || height != lastHeight)
                && columnWidth > 0 && width > 0 && height > 0) {
            int totalSpace;
            if (getOrientation() == VERTICAL) {
                totalSpace = width - getPaddingLeft() - getPaddingRight();
            } else {
                totalSpace = height - getPaddingTop() - getPaddingBottom();
            }
            // Example: 100 dp at density 2.75 is 275 px, so 1080 px of usable width gives 3 spans.
            // A column wider than the space still gets one span.
            int spanCount = Math.max(1, totalSpace / columnWidth);
            setSpanCount(spanCount);
            needsSpanRecalc = false;
            lastWidth = width;
            lastHeight = height;
        }
        super.onLayoutChildren(recycler, state);
    }
}
