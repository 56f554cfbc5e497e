package ordering;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.launcher.sections.BaseSection;
import app.launcher.sections.InternalLauncherSection;

/** Without a saved ordering, known apps come first, then other apps, then web apps. */
@RunWith(RobolectricTestRunner.class)
public class DefaultOrderingStrategyTest {

    private static BaseSection section(String packageName, String action) {
        return new BaseSection(null, packageName, packageName, action) {
            @Override
            public int getSectionType() {
                return 1;
            }

            @Override
            public void launch(Activity activity) {
            }
        };
    }

    @Test
    public void knownAppsLeadOthersKeepTheirOrderAndWebAppsTrail() {
        BaseSection webApp = section("webapp:wiki", "open");
        BaseSection other = section("com.example.other", "open");
        BaseSection later = section("com.example.later", "open");
        BaseSection settings = new InternalLauncherSection(null, "Settings", "settings");
        BaseSection mail = section("com.solmetro.gcs", "mail");
        List<BaseSection> items = new ArrayList<>(Arrays.asList(webApp, other, later, settings, mail));

        Collections.sort(items, new IndexerComparator(new DefaultOrderingStrategy().createIndexer(items)));

        assertEquals(Arrays.asList(mail, settings, other, later, webApp), items);
    }

    /** The launcher keeps one strategy and sorts again each time its app list refreshes. */
    @Test
    public void webAppsStillTrailWhenTheSameStrategySortsAgain() {
        DefaultOrderingStrategy strategy = new DefaultOrderingStrategy();
        BaseSection webApp = section("webapp:wiki", "open");
        List<BaseSection> items = new ArrayList<>(Collections.singletonList(webApp));
        for (int i = 0; i < 300; i++) {
            items.add(section("com.example.app" + i, "open"));
        }
        strategy.createIndexer(items);

        Collections.sort(items, new IndexerComparator(strategy.createIndexer(items)));

        assertEquals(webApp, items.get(items.size() - 1));
    }
}
