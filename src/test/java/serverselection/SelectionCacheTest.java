package serverselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solmetro.launcher.LauncherConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Server selection keeps the picked server per service in the launcher settings for a day. */
@RunWith(RobolectricTestRunner.class)
public class SelectionCacheTest {

    @Before
    public void setUp() {
        LauncherConfig.initialize(RuntimeEnvironment.getApplication(), null, LauncherConfig.FilterMode.Exclusive);
    }

    @Test
    public void rememberedServerIsReadFromTheSettingsByANewCache() {
        new SelectionCache().putServer("com.example.service.remembered", new ServerEntry("https://gems.example:443", 1));

        ServerEntry cached = new SelectionCache().getServer("com.example.service.remembered");

        assertEquals("https://gems.example:443", cached.getUrl());
        assertEquals(1, cached.getPriority());
    }

    @Test
    public void selectionExpiresAfterADay() {
        long yesterday = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24);
        String json = new CachedSelection(new ServerEntry("https://old.example:443", 2), yesterday).toJson();

        assertEquals(true, CachedSelection.fromJson(json).isExpired());
        assertEquals(false, new CachedSelection(new ServerEntry("https://old.example:443", 2),
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(23)).isExpired());
    }

    @Test
    public void removedServerIsForgotten() {
        SelectionCache cache = new SelectionCache();
        cache.putServer("com.example.service.removed", new ServerEntry("https://a.example:443", 1));
        cache.removeServer("com.example.service.removed");

        assertNull(new SelectionCache().getServer("com.example.service.removed"));
    }

    @Test
    public void serverThatAnswersAgainAfterItsSelectionExpiredIsRememberedAgain() {
        long yesterday = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25);
        com.solmetro.launcher.config.LauncherConfig.saveSavedGemsServers(Collections.singletonMap(
                "com.example.service.expired", new CachedSelection(new ServerEntry("https://a.example:443", 1), yesterday)));
        SelectionCache cache = new SelectionCache();
        assertNull(cache.getServer("com.example.service.expired"));

        // the same server is picked from the list and answers (ServerSelector.rememberServer)
        cache.putServer("com.example.service.expired", new ServerEntry("https://a.example:443", 1));

        assertEquals(new ServerEntry("https://a.example:443", 1), new SelectionCache().getServer("com.example.service.expired"));
    }
}
