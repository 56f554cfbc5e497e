/*
 * Listens for package added and removed broadcasts and keeps a cached set of package names from a
 * SectionsProvider. It posts an update on the "GD_PACKAGES_UPDATE" event bus topic only for
 * packages in that set. A single shared instance must have register called before broadcasts are
 * acted on; until then onReceive ignores them. The set is reloaded on each install and loses a
 * name when that package is removed.
 */
package com.solmetro.launcher.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import launcherutil.EventBus;
import launcherutil.GdLogger;

import java.util.HashSet;
import java.util.Set;

import packages.PackageNames;
import packages.SectionsProvider;

public class PackagesUpdateReceiver extends BroadcastReceiver
{
    /**
     * This enum describes type of package event
     */
    enum PackageEventType
    {
        /**
         * Indicates that GD package was removed
         */
        GD_PACKAGE_REMOVED,
        /**
         * Indicates that GD package was added
         */
        GD_PACKAGE_INSTALLED
    }

    /**
     * This class defines GD package update event.
     * Posted to notify interested GD components about package install or removal
     */
    public static class PackageUpdateEvent
    {
        private final String packageName;
        private final PackageEventType eventType;

        public PackageUpdateEvent(String packageName, PackageEventType eventType)
        {
            this.packageName = packageName;
            this.eventType = eventType;
        }

        public String getPackageName()
        {
            return this.packageName;
        }

        public PackageEventType getEventType()
        {
            return this.eventType;
        }
    }

    /**
     * Volatile, so that the double-checked read in getInstance sees a fully built instance.
     */
    private volatile static PackagesUpdateReceiver instance;
    private SectionsProvider provider = null;
    private final Set<String> packageNames = new HashSet<>();

    private PackagesUpdateReceiver()
    {
    }

    /**
     * The synchronized static method already holds the class monitor, so the inner block re-enters
     * that same lock.
     */
    public synchronized static PackagesUpdateReceiver getInstance()
    {
        if (instance == null)
        {
            synchronized (PackagesUpdateReceiver.class)
            {
                if (instance == null)
                {
                    instance = new PackagesUpdateReceiver();
                }
            }
        }
        return instance;
    }

    public void register(Context context, SectionsProvider provider)
    {
        this.provider = provider;
        // The set is filled before the receiver is registered, so the first broadcast already has
        // names to check.
        provider.loadPackages(this.packageNames);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null provider means register has not been called yet.
        if (this.provider == null)
        {
            return;
        }

        final String action = intent.getAction();

        // For a data URI of "package:com.example.app", the scheme-specific part is
        // "com.example.app".
        final String packageName = intent.getData().getSchemeSpecificPart();

        if (!PackageNames.isValid(packageName))
        {
            GdLogger.logWarning(PackagesUpdateReceiver.class, "[Package Manager Event] Invalid package name received. Skipped.");
            return;
        }
        final PackageEventType eventType;

        // Only ADDED and REMOVED are in the filter, so any action other than ADDED is treated as a
        // removal.
        if (action.equals(Intent.ACTION_PACKAGE_ADDED))
        {
            eventType = PackageEventType.GD_PACKAGE_INSTALLED;
        }
        else
        {
            eventType = PackageEventType.GD_PACKAGE_REMOVED;
        }

        if (eventType == PackageEventType.GD_PACKAGE_INSTALLED)
        {
            // A newly installed package may be a provider that the old set lacks, so the set is
            // rebuilt before the membership check.
            this.packageNames.clear();
            this.provider.loadPackages(this.packageNames);
        }

        // Removed names leave the set below. A second REMOVED for the same name is therefore
        // dropped here unless an install reload has added it back.
        if (!this.packageNames.contains(packageName))
        {
            GdLogger.logWarning(PackagesUpdateReceiver.class, "[Package Manager Event] Package " + packageName + " is not in service providers list");
            return;
        }

        if(eventType == PackageEventType.GD_PACKAGE_REMOVED){
            this.packageNames.remove(packageName);
        }

        final String eventTypeName = String.valueOf(eventType);
        GdLogger.logWarning(PackagesUpdateReceiver.class, "[Package Manager Event] package: " + packageName + ", event: " + eventTypeName);

        // Subscribers on this topic receive both the package name and the event type.
        EventBus.post(new PackageUpdateEvent(packageName, eventType), "GD_PACKAGES_UPDATE");

    }
}
