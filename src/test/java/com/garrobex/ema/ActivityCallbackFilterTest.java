package com.garrobex.ema;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityCallbackFilterTest {

    /**
     * The application wraps every activity callback in the filter. The process lifecycle (lifecycle-process) follows
     * the screens from the pre-create callback on, so the filter passes it on for a screen it does not exclude.
     */
    @Test
    public void preCreateOfAScreenReachesTheWrappedCallback() {
        List<String> seen = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new ActivityCallbackFilter(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                seen.add("preCreated");
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                seen.add("created");
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        }));

        Robolectric.buildActivity(Activity.class).setup();

        assertEquals(List.of("preCreated", "created"), seen);
    }
}
