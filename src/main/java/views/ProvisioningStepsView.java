/*
 * Shows a scrolling column of provisioning step labels and scrolls to whichever step is set as
 * current. The layout is inflated in the constructor, but the rows are added only on the first
 * global layout, once the top gradient has a height; that height sizes a spacer above and below
 * the rows. setCurrentStep posts a scroll that moves one fixed row height per step between the
 * last index and the new one. addSteps appends rows afterwards and rebuilds the trailing spacer.
 */
package views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.ema.ui.star_wars.StarWarsScrollView;
import com.brarovia.mobilefusion.client.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("ViewConstructor")
public final class ProvisioningStepsView extends RelativeLayout {

    /**
     * A one-shot listener: it removes itself after its first callback, so the rows are built once.
     */
    private class ScrollSyncListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private void syncScroll() {
            if (ProvisioningStepsView.this.scrollPosition == 0) {
                return;
            }
            ProvisioningStepsView.this.scrollView.scrollTo(ProvisioningStepsView.this.scrollPosition, ProvisioningStepsView.this.scrollPosition);
        }

        @Override
        @SuppressLint({"NewApi"})
        public void onGlobalLayout() {
            // Read here rather than in the constructor because views have no height before layout.
            int height = ProvisioningStepsView.this.findViewById(R.id.gd_top_gradient).getHeight();
            ProvisioningStepsView.this.populateSteps(height);
            // Without this removal, every later layout pass would add another full set of rows and
            // spacers.
            ProvisioningStepsView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ProvisioningStepsView.this.scrollView.post(new Runnable() {

                public void run() {
                    ScrollSyncListener.this.syncScroll();
                }
            });
        }
    }

    /**
     * Scroll distance per step in pixels; at a screen density of 2 it is 120.
     */
    private final int stepHeight = dpToPx(60);
    /**
     * Index last scrolled to; it starts at 0, so making step 0 current causes no scroll.
     */
    private int currentStepIndex;
    private String currentStep;

    private final StarWarsScrollView scrollView;
    private String[] steps;
    /**
     * Last target y given to smoothScrollTo; each move adds to it.
     */
    private int scrollOffset;
    private int scrollPosition;

    public ProvisioningStepsView(Context context, String[] steps2) {
        super(context);
        this.steps = steps2;
        this.scrollOffset = 0;
        ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.star_wars_view, this);
        this.scrollView = (StarWarsScrollView) findViewById(R.id.gd_scroll_view);
        setupLayoutListener();
    }

    private int dpToPx(int dp) {
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so dp is scaled by screen density; the cast
        // truncates.
        return (int) TypedValue.applyDimension(1, (float) dp, getResources().getDisplayMetrics());
    }

    /**
     * Posted to the scroll view's queue, so the scroll runs after pending layout work.
     */
    private void postScroll() {
        this.scrollView.post(new Runnable() {

            public void run() {
                ProvisioningStepsView.this.scrollToStep();
            }
        });
    }

    private void setupLayoutListener() {
        ViewTreeObserver observer = getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new ScrollSyncListener());
        }
    }

    private void addStepView(String step, ViewGroup layout) {
        View tvTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.gd_provisioning_step_textview, layout, false);
        layout.addView(tvTextView);
        ((TextView) tvTextView).setText(step);
    }

    private View createSpacer(int height) {
        View spaceView = new View(getContext());
        // Width -1 is MATCH_PARENT; the height is the given value less 12 pixels.
        spaceView.setLayoutParams(new LayoutParams(-1, height - 12));
        return spaceView;
    }

    /**
     * The move is relative to the last target: with a 120 px step, offset 0 and index 1, a new
     * index of 3 gives toY = 0 + 120*2 = 240, and then index 2 gives 240 - 120 = 120.
     */
    private void scrollToStep() {
        int stepIndex = indexOfStep(this.currentStep);
        int i = this.currentStepIndex;
        if (stepIndex == i) {
            return;
        }
        int i2 = this.scrollOffset;
        int toY = i2 + (this.stepHeight * (stepIndex - i));
        this.scrollView.smoothScrollTo(i2, toY);
        this.scrollOffset = toY;
        this.currentStepIndex = stepIndex;
    }

    /**
     * Linear search by equals; with duplicate names the first match wins, and an unknown or null
     * name throws Error, which a catch of Exception does not stop.
     */
    private int indexOfStep(String step) {
        for (int i = 0; i < this.steps.length; i++) {
            if (this.steps[i].equals(step)) {
                return i;
            }
        }
        throw new Error("No such provision step: " + step);
    }

    private void populateSteps(int topBottomViewContentHeight) {
        LinearLayout stepContainer = (LinearLayout) findViewById(R.id.gd_provision_steps);
        // Child order is spacer, rows, spacer; addSteps relies on this to find the trailing spacer
        // at index steps.length + 1.
        stepContainer.addView(createSpacer(topBottomViewContentHeight));
        for (String step : this.steps) {
            addStepView(step, stepContainer);
        }
        stepContainer.addView(createSpacer(topBottomViewContentHeight));
        // bringToFront raises each gradient to the top of its parent's drawing order after the
        // rows were added.
        bringGradientsToFront();
    }

    @SuppressLint({"NewApi"})
    private void bringGradientsToFront() {
        View topView = findViewById(R.id.gd_top_gradient);
        View bottomView = findViewById(R.id.gd_bottom_gradient);
        topView.bringToFront();
        bottomView.bringToFront();
    }

    /**
     * Only stores the name; the posted scroll reads currentStep when it runs, so quick successive
     * calls all scroll toward the latest step.
     */
    public void setCurrentStep(String step) {
        this.currentStep = step;
        postScroll();
    }

    public void addSteps(ArrayList<String> newSteps) {
        LinearLayout stepsLayout = (LinearLayout) findViewById(R.id.gd_provision_steps);
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and addAll
        // would throw.
        List<String> stepsList = new ArrayList<>(Arrays.asList(this.steps));
        stepsList.addAll(newSteps);
        // Taken before steps is replaced, because it locates the old trailing spacer.
        int prevStepsCount = this.steps.length;
        this.steps = stepsList.toArray(new String[0]);

        // The bottom spacer sits right after the leading spacer and the previous steps.
        int bottomSpacer = prevStepsCount + 1;
        stepsLayout.removeViewAt(bottomSpacer);
        for (String step : newSteps) {
            addStepView(step, stepsLayout);
        }
        // The trailing spacer is rebuilt with the same height rule as in populateSteps, keeping
        // the rows followed by one spacer.
        bottomSpacer = findViewById(R.id.gd_top_gradient).getHeight();
        stepsLayout.addView(createSpacer(bottomSpacer));
    }
}
