package ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmetro.launcher.LauncherConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.launcher.sections.ApplicationSection;
import app.launcher.sections.BaseSection;
import app.launcher.sections.SectionGroup;
import filters.ViewType;
import favorites.FavoritesService;
import marker.MarkerService;
import listitems.SectionedItem;

/**
 * Personalization of the launch pad: apps the user drags into the favourites and the order he gives them are
 * saved and come back on the next launch pad. The marker and dismiss stores are GD policies in the program
 * (LauncherController), kept in maps here.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalizationServiceTest {

    private final Map<String, String> markers = new HashMap<>();
    private final Map<String, Boolean> dismissed = new HashMap<>();
    private int cleared;

    private BaseSection mail;
    private BaseSection docs;
    private BaseSection chat;

    private static BaseSection app(String packageName) {
        return new ApplicationSection(new SectionGroup(null, packageName, packageName));
    }

    @Before
    public void setUp() {
        LauncherConfig.initialize(RuntimeEnvironment.getApplication(), null, LauncherConfig.FilterMode.Exclusive);
        new OrderingSettings().clear();
        mail = app("com.example.mail");
        docs = app("com.example.docs");
        chat = app("com.example.chat");
    }

    private PersonalizationService newLaunchPad() {
        MarkerService markerService = new MarkerService(new MarkerService.MarkerStore() {
            public String getMarker(String name) { return markers.get(name); }
            public void removeMarker(String name) { markers.remove(name); }
            public void updateMarkerRequest(String name, String marker) { markers.put(name, marker); }
        });
        FavoritesService favorites = new FavoritesService(new FavoritesService.DismissStore() {
            public void saveDismissStatus(String name, boolean isDismissed) { dismissed.put(name, isDismissed); }
            public boolean loadDismissStatus(String name) { return Boolean.TRUE.equals(dismissed.get(name)); }
        });
        return new PersonalizationService(new OrderingSettings(), markerService, favorites, () -> cleared++);
    }

    private static List<String> keys(List<BaseSection> sections) {
        List<String> keys = new ArrayList<>();
        for (BaseSection section : sections) {
            keys.add(section.getKey());
        }
        return keys;
    }

    @Test
    public void appsDraggedIntoTheFavouritesComeBackThereInTheirOrderOnTheNextLaunchPad() {
        PersonalizationService launchPad = newLaunchPad();
        List<SectionedItem> items = launchPad.getOrderingItems(Arrays.asList(mail, docs, chat));
        for (SectionedItem item : items) {
            assertEquals(ViewType.SECTIONS, item.getSection());
        }

        // the user drags chat to the top of the favourites
        SectionedItem chatItem = items.remove(2);
        chatItem.setType(ViewType.FAVORITES);
        items.add(0, chatItem);
        launchPad.saveChanges(items);
        assertEquals(1, cleared);
        // the open launch pad sorts by the saved ordering at once
        List<BaseSection> open = new ArrayList<>(Arrays.asList(mail, docs, chat));
        launchPad.sort(open);
        assertEquals(Arrays.asList("com.example.chat", "com.example.mail", "com.example.docs"), keys(open));
        String marker = new OrderingSettings().getLocalMarker();
        assertNotNull(marker);
        assertNull(new OrderingSettings().getSyncMarker());

        // leaving edit mode without another change saves nothing
        launchPad.saveChanges(items);
        assertEquals(1, cleared);
        assertEquals(marker, new OrderingSettings().getLocalMarker());

        PersonalizationService next = newLaunchPad();
        List<SectionedItem> reloaded = next.getOrderingItems(Arrays.asList(mail, docs, chat));
        assertEquals(ViewType.SECTIONS, reloaded.get(0).getSection());
        assertEquals(ViewType.FAVORITES, reloaded.get(2).getSection());
        List<BaseSection> shown = new ArrayList<>(Arrays.asList(mail, docs, chat));
        next.sort(shown);
        assertEquals(Arrays.asList("com.example.chat", "com.example.mail", "com.example.docs"), keys(shown));

        // The server's record was removed: the default ordering comes back.
        next.onOrderingCleared();
        assertTrue(new OrderingSettings().isUsingDefaultOrdering());
    }

    @Test
    public void anOrderingFromTheServerReplacesTheLocalOneUnlessItIsTheOneThisDeviceSaved() {
        PersonalizationService launchPad = newLaunchPad();
        List<SectionedItem> items = launchPad.getOrderingItems(Arrays.asList(mail, docs, chat));
        launchPad.saveChanges(Arrays.asList(items.get(1), items.get(0), items.get(2)));
        String localMarker = new OrderingSettings().getLocalMarker();

        launchPad.onOrderingReceived(new OrderingSettings().getOrdering(), localMarker);
        assertEquals(1, cleared);

        List<appinfo.AppNode> fromServer = Arrays.asList(
                new appinfo.AppNode(appinfo.AppNode.NodeType.Application, null, false, "com.example.chat",
                        new ArrayList<appinfo.AppNode>(), true));
        launchPad.onOrderingReceived(fromServer, "server-marker");
        assertEquals(2, cleared);
        assertEquals("server-marker", new OrderingSettings().getLocalMarker());
        assertEquals("server-marker", new OrderingSettings().getSyncMarker());
        assertEquals(ViewType.FAVORITES, newLaunchPad().getOrderingItems(Arrays.asList(chat)).get(0).getSection());
        assertFalse(new OrderingSettings().isUsingDefaultOrdering());

        // A newer marker on the server is kept as the sync marker while its ordering is fetched.
        launchPad.onMarkerChanged("newer-marker");
        assertEquals("newer-marker", new OrderingSettings().getSyncMarker());
        launchPad.getInterceptor().intercept(new appinfo.AppMeta("meta", new HashMap<String, Boolean>(),
                Map.of("launchercustomizationsyncmarker_" + DeviceInfo.deviceId, "answered-marker"), new HashMap<String, Boolean>()));
        assertEquals("answered-marker", new OrderingSettings().getSyncMarker());

        // The server no longer holds a marker: the synced ordering was removed, so the default comes back.
        launchPad.onMarkerChanged(null);
        assertEquals(3, cleared);
        assertTrue(new OrderingSettings().isUsingDefaultOrdering());

        // A server ordering reaching the open launch pad sorts it at once; an app it does not hold goes last.
        launchPad.onOrderingReceived(fromServer, "second-marker");
        List<BaseSection> shown = new ArrayList<>(Arrays.asList(mail, chat));
        launchPad.sort(shown);
        assertEquals(Arrays.asList("com.example.chat", "com.example.mail"), keys(shown));
    }
}
