package com.solmetro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Bundle;
import android.os.Looper;
import android.view.DragEvent;
import android.view.SurfaceControl;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.IDragAndDropPermissions;

import com.solmetro.launcher.controller.LauncherController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.ui.HomeActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentEmailActivity;

import app.gd.ActivationApi;
import app.gd.ActivationManager;
import app.launcher.sections.InternalLauncherSection;
import app.personalization.AppsAdapter;
import appinfo.AppNode;
import ordering.OrderingSettings;
import listitems.SectionedItem;

/**
 * Once the client's GD activation has ended authorized, the launch pad opens with the sections of the apps the
 * GD runtime knows: only the client itself (no other GD app offers the launch service, and the app store
 * entitlement is refused).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchPadActivityTest {

    @Test
    public void opensWithItsSectionsOnceAuthorized() {
        LaunchPadActivity pad = openAuthorized();

        assertFalse(pad.isFinishing());
        List<String> sections = new ArrayList<>();
        for (SectionedItem item : LauncherController.peekInstance().getSectionProvider().getItems()) {
            sections.add(item.getItem().getLabel() + " " + item.getItem().getPackageName());
        }
        assertEquals(List.of("MobileFusion " + pad.getPackageName()), sections);
    }

    /**
     * The user long-presses the client's icon and drops it on the favourites hint (the drag that the icon starts
     * hands the icon as its local state): the icon moves to the favourites and the user's ordering is stored with it
     * selected.
     */
    @Test
    public void anIconDroppedOnTheFavouritesHintBecomesAFavourite() {
        LaunchPadActivity pad = openAuthorized();
        View icon = pad.findViewById(R.id.apps_recycler).findViewWithTag(0);
        icon.performLongClick();

        drop(icon, pad.findViewById(R.id.favorites_first_time_hint));
        assertEquals(1, ((RecyclerView) pad.findViewById(R.id.favorites_recycler)).getAdapter().getItemCount());
        assertTrue(new OrderingSettings().getOrdering().get(0).selected);
    }

    /** An icon dragged onto the next one in its own list changes places with it, and the ordering stored holds each once. */
    @Test
    public void anIconMovedWithinItsListIsStoredOnce() {
        LaunchPadActivity pad = openAuthorized();
        RecyclerView list = pad.findViewById(R.id.apps_recycler);
        if (list.getAdapter().getItemCount() == 0) {
            // An earlier drop in this process has stored the client among the favourites.
            list = pad.findViewById(R.id.favorites_recycler);
        }
        AppsAdapter adapter = (AppsAdapter) list.getAdapter();
        SectionedItem client = adapter.getApps().get(0);
        SectionedItem internal = new SectionedItem(new InternalLauncherSection(client.getItem().getIcon(), "Internal", "open"),
                client.getSection());
        adapter.setApps(new ArrayList<>(List.of(client, internal)));
        shadowOf(Looper.getMainLooper()).idle();
        View icon = list.findViewWithTag(0);
        icon.performLongClick();

        drop(icon, list.findViewWithTag(1));
        List<String> stored = new ArrayList<>();
        for (AppNode node : new OrderingSettings().getOrdering()) {
            stored.add(node.key);
        }
        assertEquals(List.of(internal.getItem().getKey(), client.getItem().getKey()), stored);
    }

    /** The drag that the icon started (it hands the icon as its local state) starts over the target and drops there. */
    private static void drop(View icon, View target) {
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            target.dispatchDragEvent(ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain",
                    from(int.class, action), from(float.class, 0f), from(float.class, 0f), from(float.class, 0f), from(float.class, 0f),
                    from(int.class, 0), from(Object.class, icon), from(ClipDescription.class, null), from(ClipData.class, null),
                    from(SurfaceControl.class, null), from(IDragAndDropPermissions.class, null), from(boolean.class, false)));
        }
    }

    private static LaunchPadActivity openAuthorized() {
        authorize();
        LaunchPadActivity pad = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return pad;
    }

    private static void authorize() {
        Bundle credentials = new Bundle();
        credentials.putString("userId", "user@example.com");
        credentials.putString("accessCode", "AC0DE");
        new ActivationManager(RuntimeEnvironment.getApplication()).activate(credentials, new ActivationApi.ActivationCallback() {
            @Override public void onForegroundRequired() { }
            @Override public void onActivationInProgress() { }
            @Override public void onNotActivated() { }
            @Override public void onSuccess() { }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As a user reaches the launch pad: the launcher button that the launcher library shows on the home screen opens
     * it; the enrolment screens that the Application names to the launcher show no button, and no screen shows it
     * before the GD runtime has authorized the client.
     */
    @Test
    public void theHomeScreensLauncherButtonOpensTheLaunchPadOnceAuthorized() {
        assertEquals(null, Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.button_image));
        authorize();

        Activity enrolment = Robolectric.buildActivity(EnrollmentEmailActivity.class).setup().get();
        assertEquals(null, enrolment.findViewById(R.id.button_image));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_image).performClick();

        assertEquals(LaunchPadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
