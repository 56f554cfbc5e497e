package com.solmetro.launcher.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.solmetro.launcher.LauncherConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.launcher.sections.SectionGroup;
import launcherutil.EventBus;

/** Package broadcasts reach the launch pad's package repository through PackagesUpdateReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PackagesUpdateReceiverTest {

    private Application app;
    private final Set<String> served = new HashSet<>();
    private final List<PackagesUpdateReceiver.PackageUpdateEvent> posted = new ArrayList<>();
    private final EventBus.Listener<PackagesUpdateReceiver.PackageUpdateEvent> listener = posted::add;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LauncherConfig.initialize(app, null, LauncherConfig.FilterMode.Exclusive);
        EventBus.register(listener, PackagesUpdateReceiver.PackageUpdateEvent.class, "GD_PACKAGES_UPDATE");
        install("com.example.mail");
        served.add("com.example.mail");
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void broadcast(String action, String packageName) {
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(Collection<SectionGroup> groups) {
        List<String> names = new ArrayList<>();
        for (SectionGroup group : groups) {
            names.add(group.getPackageName());
        }
        return names;
    }

    @Test
    public void removedPackageLeavesTheRepository() {
        PackageRepository repository = new PackageRepository(app, names -> names.addAll(served));
        repository.refresh();
        assertTrue(names(repository.getItems()).contains("com.example.mail"));
        assertTrue(names(repository.getItems()).contains(app.getPackageName()));

        List<Collection<SectionGroup>> changes = new ArrayList<>();
        repository.addListener(changes::add);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");

        assertEquals(1, changes.size());
        assertTrue(!names(repository.getItems()).contains("com.example.mail"));
    }

    @Test
    public void installOfAServedPackageIsPostedAfterTheListReloads() {
        PackageRepository repository = new PackageRepository(app, names -> names.addAll(served));
        install("com.example.notes");
        served.add("com.example.notes");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
        assertTrue(names(repository.getItems()).contains("com.example.notes"));

        assertEquals(1, posted.size());
        assertEquals("com.example.notes", posted.get(0).getPackageName());
        assertEquals(PackagesUpdateReceiver.PackageEventType.GD_PACKAGE_INSTALLED, posted.get(0).getEventType());
    }

    @Test
    public void invalidUnservedAndRepeatedRemovalsAreNotPosted() {
        PackagesUpdateReceiver.getInstance().register(app, names -> names.addAll(served));
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "not a package");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.unknown");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");

        assertEquals(1, posted.size());
        assertEquals(PackagesUpdateReceiver.PackageEventType.GD_PACKAGE_REMOVED, posted.get(0).getEventType());
    }
}
