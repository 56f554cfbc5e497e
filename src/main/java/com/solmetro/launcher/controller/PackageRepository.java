/*
 * Keeps a map from package name to its parsed section group and publishes the map's values to
 * ItemSource listeners whenever the map changes. The constructor subscribes to package update
 * events, so installs and removals update the map one entry at a time, while refresh rebuilds it
 * from scratch. A package whose group cannot be loaded is left out of the map.
 */
package com.solmetro.launcher.controller;

import android.content.Context;

import app.launcher.sections.SectionGroup;
import app.launcher.sections.SectionParser;
import launcherutil.EventBus;
import packages.SectionsProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A repository of packages managed by the Launcher.
 */
public class PackageRepository extends ItemSource<SectionGroup> {

    private final Map<String, SectionGroup> packages = new HashMap<>();
    private final SectionParser sectionLoader;
    private final String ownPackageName;
    private final SectionsProvider listener;

    PackageRepository(Context context, SectionsProvider listener) {
        this.listener = listener;
        this.ownPackageName = context.getPackageName();
        this.sectionLoader = new SectionParser(context);

        PackagesUpdateReceiver.getInstance().register(context, listener);
        EventBus.register(updateEventListener, PackagesUpdateReceiver.PackageUpdateEvent.class, "GD_PACKAGES_UPDATE");
    }

    /**
     * Declared below the constructor, but field initializers run before the constructor body, so
     * this listener is already set when the constructor registers it.
     */
    private final EventBus.Listener<PackagesUpdateReceiver.PackageUpdateEvent> updateEventListener =
            new EventBus.Listener<PackagesUpdateReceiver.PackageUpdateEvent>() {
        @Override
        public void onEvent(PackagesUpdateReceiver.PackageUpdateEvent event) {
            String packageName = event.getPackageName();

            switch (event.getEventType()) {
                case GD_PACKAGE_INSTALLED:
                    addPackage(packageName);
                    break;
                case GD_PACKAGE_REMOVED:
                    removePackage(packageName);
                    break;
                // Other event types leave the map unchanged.
                default:
                    break;
            }
        }
    };

    private void loadPackages(Set<String> applications) {
        // Clearing first drops packages that are not in the new set. Listeners are notified once
        // after the whole rebuild, even when no group loaded.
        packages.clear();
        for (String packageName : applications) {
            SectionGroup sectionGroup = sectionLoader.loadGroup(packageName);
            if (sectionGroup == null) {
                continue;
            }
            packages.put(packageName, sectionGroup);
        }
        notifyChanged();
    }

    private void addPackage(String packageName) {
        SectionGroup info = sectionLoader.loadGroup(packageName);
        // No notification when loading fails, and any existing entry under that name stays as it
        // was.
        if (info == null) {
            return;
        }
        packages.put(packageName, info);
        notifyChanged();
    }

    private void notifyChanged() {
        notifyListeners(getItems());
    }

    private void removePackage(String packageName) {
        // Listeners hear only about removals that actually changed the map.
        if (packages.remove(packageName) != null) {
            notifyChanged();
        }
    }

    void refresh() {
        Set<String> allPackages = new HashSet<>();
        // The set starts with this app's own package and is handed to the provider before any
        // groups load, so any names the provider adds are loaded too.
        allPackages.add(ownPackageName);
        listener.loadPackages(allPackages);
        loadPackages(allPackages);
    }

    @Override
    public Collection<SectionGroup> getItems() {
        // A read-only view backed by the map, so later changes show through it.
        return Collections.unmodifiableCollection(packages.values());
    }
}
