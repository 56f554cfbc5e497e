/*
 * Computes spacing between views from their on-screen visible rectangles, measuring widths in
 * portrait and heights in landscape. distribute spreads views evenly across the content area,
 * minus the bottom shadow's extent, by setting a leading margin on each view. gap measures the
 * space between two views along that same axis. A null view counts as zero size, or zero gap.
 */
package views;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import launcherutil.UiUtils;

import java.util.List;

public class ViewSpacing {
    public static void distribute(View contentView, int viewCount, List<View> views, View bottomShadow) {
        boolean portrait = UiUtils.isPortrait(contentView.getContext());
        Rect contentBounds = visibleBounds(contentView);
        Rect bottomBounds = visibleBounds(bottomShadow);
        int totalSpace = extent(contentBounds, portrait) - extent(bottomBounds, portrait);
        int containerContent = extent(visibleBounds(views.get(0)), portrait);
        // Every view is taken to be as large as the first. For example, with a total of 1000, an
        // item size of 200 and a count of 4: gap = (1000 - 800) / 4 = 50, giving margins of 50,
        // 300, 550 and 800.
        int gap = (totalSpace - containerContent * viewCount) / viewCount;

        int offset = gap;
        for (View view : views) {
            // Each view's layout params must be FrameLayout.LayoutParams, or the cast throws
            // ClassCastException.
            FrameLayout.LayoutParams layoutPrams = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (portrait) {
                layoutPrams.setMargins(offset, 0, 0, 0);
            } else {
                layoutPrams.setMargins(0, offset, 0, 0);
            }
            view.setLayoutParams(layoutPrams);
            offset += containerContent + gap;
        }
    }

    public static int gap(View appView,View contentShadowView,boolean portrait) {
        Rect contentBounds = visibleBounds(appView);
        Rect bottomBounds = visibleBounds(contentShadowView);
        return gapBetween(contentBounds,bottomBounds,portrait);
    }

    private static Rect visibleBounds(View view) {
        if (view == null) {
            return null;
        }
        Rect rect = new Rect();
        // The rect is in screen coordinates and covers only the part of the view currently
        // visible.
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    private static int gapBetween(Rect a, Rect b, boolean portrait) {

        if (a == null || b == null) {
            return 0;
        }

        // The result is positive when b starts after a ends and negative when they overlap.
        int firstGap = 0;
        if (portrait)
            firstGap = b.left - a.right;
        else
            firstGap = b.top - a.bottom;
        return firstGap;
    }

    private static int extent(Rect a, boolean portrait) {
        if (a == null) {
            return 0;
        }
        if (portrait)
            return a.right - a.left;
        else
            return a.bottom - a.top;
    }

}
