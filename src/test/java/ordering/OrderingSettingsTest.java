package ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmetro.launcher.LauncherConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import appinfo.AppNode;

/** The personalized ordering is kept in the launcher settings and read back by the next launch pad. */
@RunWith(RobolectricTestRunner.class)
public class OrderingSettingsTest {

    private static AppNode app(String appId) {
        return new AppNode(AppNode.NodeType.Application, null, false, appId, Collections.<AppNode>emptyList());
    }

    @Before
    public void setUp() {
        LauncherConfig.initialize(RuntimeEnvironment.getApplication(), null, LauncherConfig.FilterMode.Exclusive);
        new OrderingSettings().clear();
    }

    @Test
    public void unsavedOrderingAndClearLeaveTheDefaultOrdering() {
        new OrderingSettings().saveOrdering(Collections.singletonList(app("com.example.mail")), "local-2", "sync-2", false);
        assertTrue(new OrderingSettings().isUsingDefaultOrdering());

        OrderingSettings settings = new OrderingSettings();
        settings.saveOrdering(Collections.singletonList(app("com.example.mail")), "local-3", "sync-3", true);
        settings.clear();

        OrderingSettings reloaded = new OrderingSettings();
        assertTrue(reloaded.isUsingDefaultOrdering());
        assertEquals(0, reloaded.getOrdering().size());
    }

    @Test
    public void savedOrderingKeepsItsFolders() {
        AppNode folder = new AppNode(AppNode.NodeType.Group, "Work", false, null, Collections.singletonList(app("com.example.mail")));
        new OrderingSettings().saveOrdering(java.util.Arrays.asList(app("com.example.notes"), folder), "local-4", "sync-4", true);

        List<AppNode> reloaded = new OrderingSettings().getOrdering();
        assertEquals(2, reloaded.size());
        assertEquals(AppNode.NodeType.Group, reloaded.get(1).type);
        assertEquals("com.example.mail", reloaded.get(1).children.get(0).key);
    }
}
