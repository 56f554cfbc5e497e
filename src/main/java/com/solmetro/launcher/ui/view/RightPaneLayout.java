/*
 * Linear layout that, after measuring, decides whether its quick actions container stretches to
 * fill the height or wraps its content. The choice depends on whether the icons counted by the
 * caller fit between the status container and the top pane.
 */
package com.solmetro.launcher.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import views.ViewSpacing;

import resources.Ids;
import resources.SizeIds;

public class RightPaneLayout extends LinearLayout {

    private ActionCounter quickActionCounter;

    public RightPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightPaneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RightPaneLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured before the gap between them is read.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Without a counter, the container keeps its layout parameters as they are.
        if (quickActionCounter == null) {
            return;
        }

        ViewGroup container = findViewById(Ids.quickActionsContainer);
        View statusContainer = findViewById(Ids.statusContainer);
        View topPane = findViewById(Ids.topPane);

        int iconsNum = quickActionCounter.getCount();
        // For example, 3 icons of 48 px with 8 px margins need (48 + 8) * 3 = 168 px.
        int rightPaneDefaultWidth = (getResources().getDimensionPixelSize(SizeIds.quickActionSize) + getResources().getDimensionPixelSize(SizeIds.quickActionMargin)) * iconsNum;
        // Free space is the horizontal gap between the status container and the top pane, minus
        // the right pane offset.
        int freeHorizontalSpace = ViewSpacing.gap(statusContainer, topPane, false) -
                getResources().getDimensionPixelSize(SizeIds.rightPaneOffset);

        LinearLayout.LayoutParams params = (LayoutParams) container.getLayoutParams();
        // When the icons do not fit, including an exact tie, the container takes the full height
        // with weight 1.
        if (rightPaneDefaultWidth >= freeHorizontalSpace) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.weight = 1;
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.weight = 0;
        }
        container.setLayoutParams(params);
    }

    public void setQuickActionCountGetter(ActionCounter actionCounter) {
        quickActionCounter = actionCounter;
    }

    public interface ActionCounter {
        int getCount();
    }
}
