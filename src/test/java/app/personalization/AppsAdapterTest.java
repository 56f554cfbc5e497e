package app.personalization;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.solmetro.launcher.LauncherConfig;
import com.solmetro.launcher.storage.LauncherStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.launcher.sections.BaseSection;
import repository.TransformedItemRepository;
import webapps.WebAppsResponse.AppStoreType;
import filters.ViewType;
import sections.AppStoreSection;
import listitems.SectionedItem;

/** The launch pad's app store button carries the overlay while the UEM store has apps the user has not seen. */
@RunWith(RobolectricTestRunner.class)
public class AppsAdapterTest {

    @Test
    public void appStoreButtonShowsTheUnseenAppsOverlay() {
        Application app = RuntimeEnvironment.getApplication();
        LauncherConfig.initialize(app, null, LauncherConfig.FilterMode.Exclusive);
        // what WebAppsManager stores from the UEM web apps answer
        LauncherStorage.savePreference(AppStoreType.UEM.ordinal());
        LauncherStorage.saveIndex(3);

        // the app store button as LauncherController makes it for the UEM store
        BaseSection store = new AppStoreSection(AppStoreType.UEM, "com.brarovia.mobilefusion.client",
                new ColorDrawable(Color.BLUE), "Apps");
        TransformedItemRepository sections = new TransformedItemRepository(items -> {
            List<SectionedItem> result = new ArrayList<>();
            for (BaseSection item : items) {
                result.add(new SectionedItem(item, ViewType.SECTIONS));
            }
            return result;
        });
        sections.setItems(Collections.singletonList(store));

        AppsAdapter adapter = new AppsAdapter(app, sections, null, false);
        adapter.setApps(new ArrayList<>(sections.getItems()));
        AppsAdapter.ItemViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);

        assertEquals(View.VISIBLE, holder.overlay.getVisibility());

        LauncherStorage.saveIndex(0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.overlay.getVisibility());
    }
}
