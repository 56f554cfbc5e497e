/*
 * Builds the launcher's section lists from the package repository and keeps them current as
 * policies, entitlements, app-store type and web apps change. The singleton from getInstance wires
 * repository, policy and feature-filter callbacks to updateSections and onPoliciesUpdated, which
 * expand each SectionGroup into PackageEntry records and turn those into BaseSection lists
 * screened by policy and entitlement. Results pass through an ActionSink: the first batch is
 * applied on the calling thread, later ones are posted to the main thread. Applied lists feed
 * itemPublisher and sectionStore, exposed by getItemRepository and getItemOrder, and app-store and
 * web-app items reach itemPublisher by separate calls.
 */
package com.solmetro.launcher.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import sections.AppPackageSource;
import sections.AppStoreSection;
import app.launcher.sections.ApplicationSection;
import app.launcher.sections.BaseSection;
import app.launcher.sections.ExtraLaunchableSection;
import app.launcher.sections.LaunchableSection;
import app.launcher.sections.SectionGroup;
import app.launcher.sections.SectionItem;

import com.solmetro.launcher.LauncherConfig;

import launcherutil.BrowserPolicy2;

import repository.ItemMerger;
import repository.ItemRepository;
import repository.OrderedItemRepository;
import repository.SecondaryItemRepository;
import repository.TransformedItemRepository;
import app.launcher.order.OrderStore;

import resourceids.ColorIds;
import resourceids.DrawableIds;

import launcherutil.CollectionUtils;
import launcherutil.GdLogger;
import launcherutil.PlayStoreOpener;
import launcherutil.ServiceLauncher;

import webapps.WebAppsResponse.AppStoreType;

import favorites.FavoritesService;

import marker.MarkerService;

import ordering.DefaultOrderingStrategy;
import ordering.IndexerComparator;
import ordering.ListSorter;
import ordering.OrderingSettings;
import ordering.OrderingStrategy;
import ordering.PersonalizationService;

import webapps.WebAppsListener;
import webapps.WebAppsManager;

import app.launcher.view.ItemTransformer;
import listitems.SectionedItem;

import z2.EntitlementManager;
import z2.FeatureFilter;
import z2.PolicyListener;
import z2.PolicyManager;

/**
 * Registered by the constructor as listener on both the PolicyManager and the FeatureFilter, and
 * passed to WebAppsManager as the web-apps listener.
 */
public class LauncherController implements PolicyListener, WebAppsListener {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built controller; it
     * holds the application Context, which is what the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile LauncherController instance;
    /**
     * Cached application label.
     */
    private static String appLabel = null;
    private final Context context;
    /**
     * Source of SectionGroup records; its change callback, added in the constructor, drives
     * updateSections.
     */
    private final PackageRepository appRepository;
    /**
     * Receives each ordered list the OrderStore publishes and exposes it transformed by
     * launchActions.getOrderingItems; getSectionProvider returns it.
     */
    private final TransformedItemRepository sectionNotifier;
    /**
     * Assigned late in the constructor, after anonymous classes that read it; they read it only
     * when called, not when created.
     */
    private final PersonalizationService launchActions;
    /**
     * Whether Google Play is installed.
     */
    private boolean googlePlayInstalled;
    /**
     * The UEM app section (com.brarovia.mobilefusion.client or com.brarovia.mobilefusion.client.dev).
     */
    private BaseSection uemApp = null;
    /**
     * Whether the Access app is installed.
     */
    private boolean accessInstalled = false;
    /**
     * Assigned in the constructor; the marker and favorites stores below read this field at call
     * time, so they work only once the constructor has run.
     */
    private PolicyManager policies;
    private FeatureFilter entitlements;
    /**
     * the section order
     */
    private SecondaryItemRepository sectionStore;
    /**
     * Starts as the direct sink; after the first dispatch it is replaced by a QueuedActionSink, so
     * only the first batch is applied synchronously.
     */
    private ActionSink actionSink = new DirectActionSink();
    /**
     * Builds the indexer that sortActions compares with; this class never assigns another
     * strategy.
     */
    private OrderingStrategy sortOrder = new DefaultOrderingStrategy();
    /**
     * Marker service.
     */
    private MarkerService markers = new MarkerService(new MarkerService.MarkerStore() {
        @Override
        public void updateMarkerRequest(String packageUid, String marker) {
            // Each marker operation logs and then goes to the PolicyManager, keyed by the package
            // uid.
            GdLogger.logWarning(LauncherController.class, "sendMarker " + "name: " + packageUid + " marker: " + marker);
            policies.updateMarker(packageUid, marker);
        }

        @Override
        public void removeMarker(String packageUid) {
            GdLogger.logWarning(LauncherController.class, "clearMarker " + "name: " + packageUid);
            policies.removeMarker(packageUid);
        }

        @Override
        public String getMarker(String packageUid) {
            GdLogger.logWarning(LauncherController.class, "retrieveMarker " + "name: " + packageUid);
            return policies.getMarker(packageUid);
        }
    });
    /**
     * Favorite service.
     */
    private FavoritesService favorites = new FavoritesService(new FavoritesService.DismissStore() {
        @Override
        public void saveDismissStatus(String packageUid, boolean isDismissed) {
            // Dismiss status is saved through the PolicyManager per package uid.
            GdLogger.logWarning(LauncherController.class, "sendFavouriteDismissStatus" + " name: " + packageUid + " dismissStatus: " + isDismissed);
            policies.updateFavDismissStatus(packageUid, isDismissed);
        }

        @Override
        public boolean loadDismissStatus(String packageUid) {
            GdLogger.logWarning(LauncherController.class, "retrieveFavouriteDismissStatus" + " name: " + packageUid);
            return policies.isFeatureEnabled(packageUid);
        }
    });
    /**
     * Item publisher.
     */
    private ItemMerger itemPublisher;
    /**
     * Section's cache repository.
     */
    private List<PackageEntry> sectionCache;

    /**
     * Creates new launcher controller. Also listens for changes in application repository.
     *
     * @param context        - Application's context.
     * @param apps           - Application repository.
     * @param policyManager  - Policy manager.
     * @param featureFilter  - Feature filter.
     * @see PackageRepository
     * @see PolicyManager
     * @see FeatureFilter
     * @see PolicyListener
     */
    private LauncherController(Context context, PackageRepository apps, PolicyManager policyManager, FeatureFilter featureFilter) {
        this.context = context;
        // Checked once here and never re-checked; addProtectActions and refreshAppStoreSection use
        // this cached answer.
        googlePlayInstalled = PlayStoreOpener.isStoreAvailable(context);
        this.appRepository = apps;
        // Every repository change rebuilds the section cache and the launch actions through
        // updateSections.
        appRepository.addListener(new ItemSource.Listener<SectionGroup>() {
            @Override
            public void onChanged(Collection<SectionGroup> data) {
                GdLogger.logWarningTagged(LauncherController.class, "LAUNCHER_LIB", "Application repository has changed. Prepare section data.");
                updateSections(data);
                GdLogger.logWarningTagged(LauncherController.class, "LAUNCHER_LIB", "Prepare section data.");
            }
        });

        OrderingSettings orderSettings = new OrderingSettings();
        sectionStore = new SecondaryItemRepository();
        this.policies = policyManager;
        policies.setListener(this);
        this.entitlements = featureFilter;
        entitlements.setListener(this);
        // launchActions is still unassigned at this point; transform only reads it when it runs,
        // which is after the constructor finishes.
        sectionNotifier = new TransformedItemRepository(new ItemTransformer<SectionedItem, BaseSection>() {
            @Override
            public List<SectionedItem> transform(Collection<BaseSection> data) {
                return launchActions.getOrderingItems(data);
            }
        });

        // The OrderStore sorts through launchActions, and the listener added next forwards each
        // ordered list to sectionNotifier.
        OrderStore orderStore = new OrderStore(new ListSorter<BaseSection>() {
            @Override
            public void sort(List<BaseSection> reorderedSections) {
                launchActions.sort(reorderedSections);
            }
        });
        orderStore.addListener(new ItemSource.Listener<BaseSection>() {
            @Override
            public void onChanged(Collection<BaseSection> data) {
                sectionNotifier.setItems(data);
            }
        });
        // Receives the marker and favorites services plus orderStore::onCleared as its clear
        // callback, so it must be created after orderStore.
        launchActions = new PersonalizationService(orderSettings, markers, favorites, orderStore::onCleared);
        OrderedItemRepository orderedItems = new OrderedItemRepository(orderStore);
        // orderedItems both wraps orderStore and listens to its order changes; it becomes the base
        // repository of itemPublisher.
        orderStore.setOrderChangeListener(orderedItems);
        itemPublisher = new ItemMerger(orderedItems);

        // Needs launchActions, so this call stays after its creation.
        policies.setInterceptor(launchActions.getInterceptor());

        // Static cache: the label is read from the first controller's context and then kept for
        // getAppLabel.
        if (appLabel == null) {
            appLabel = context.getPackageManager().
                    getApplicationLabel(context.getApplicationInfo()).toString();
        }
    }

    /**
     * Set action state in the action sink.
     *
     * @param actions       - List of launcher sections.
     * @param presentations - List of launcher sections.
     */
    private void applyLaunchActions(List<BaseSection> actions, List<BaseSection> presentations) {
        GdLogger.logWarning(LauncherController.class, "Launch action data updated.");
        // The main actions go to itemPublisher as a read-only view, so callers of that list cannot
        // change it.
        itemPublisher.setReorderedItems(Collections.unmodifiableList(actions));
        // Sorted in place before being stored, so sectionStore holds and notifies an already
        // ordered list of extra sections.
        sortActions(presentations);
        sectionStore.setItems(presentations);
    }

    /**
     * Records whether the UEM and Access apps are installed and refreshes the app store section.
     *
     * @param sections List of sections.
     */
    private void recordInstalledApps(ArrayList<BaseSection> sections) {
        // One pass records the UEM section, whether an Access package is installed, and the
        // preinstalled app-store section to drop.
        ListIterator<BaseSection> sectionItr = sections.listIterator();
        BaseSection myAppStoreApp = null;
        boolean accessAppInstalledFlag = false;
        while (sectionItr.hasNext()) {
            BaseSection section = sectionItr.next();
            if (section.getPackageName().equals("com.brarovia.mobilefusion.client.dev")
                    || section.getPackageName().equals("com.brarovia.mobilefusion.client")) {
                // Not reset before the loop, so uemApp keeps an earlier match when a later list
                // contains neither package; with both present, the later one wins.
                this.uemApp = section;
                if (section.getAction().equals("bbappStore")) {
                    // the preinstalled app store section is removed from the list below
                    myAppStoreApp = section;
                }
            }
            // && binds tighter than ||, so each package name is checked only while the flag is
            // still false; once one is found installed, no further lookups run.
            if (section.getPackageName().equals("com.solmetro.gdgma") && !accessAppInstalledFlag
                    || section.getPackageName().equals("com.solmetro.goodaccess.enterprise") && !accessAppInstalledFlag) {
                accessAppInstalledFlag = PlayStoreOpener.isPackageInstalled(context, section.getPackageName());
            }
        }
        accessInstalled = accessAppInstalledFlag;
        // remove myAppStore from current launcher cell if exist
        if (myAppStoreApp != null) {
            // Removed after the loop ends; removing through the list inside the iterator loop
            // would throw ConcurrentModificationException.
            sections.remove(myAppStoreApp);
            GdLogger.logSevere(LauncherController.class, "LAUNCHER_LIB", "Remove Apps section from the updated section list!");
        }
        // Runs after the loop so the app-store item is built from the uemApp and accessInstalled
        // values just recorded, using the configured store type.
        refreshAppStoreSection(AppStoreType.fromOrdinal(com.solmetro.launcher.config.LauncherConfig.getAppStoreType()));
    }

    /**
     * Adds a section info for every section type of every record.
     *
     * @param records Data items.
     * @param writer  Section infos.
     */
    private List<PackageEntry> buildSections(Collection<SectionGroup> records, List<PackageEntry> writer) {
        // Example: installed record A with sections and record B with neither sections nor extras
        // give entries (A,1), (A,3), (A,2), (B,0), in record order.
        for (SectionGroup record : records) {
            int[] sectionTypes = getSectionTypes(record);
            for (int sectionType : sectionTypes) {
                addSection(sectionType, record, writer);
            }
        }
        return writer;
    }

    /**
     * Adds the permitted sections of the origin list to the target as extra sections.
     *
     * @param origin List of sections
     * @param target List of sections
     */
    private void addFilteredSections(List<SectionItem> origin, ArrayList<BaseSection> target) {
        // SectionPermissionFilter flags sections that policy or entitlements reject; what
        // removeMatching returns is wrapped as ExtraLaunchableSection and appended after target's
        // existing elements.
        List<SectionItem> filtered = CollectionUtils.removeMatching(origin, new SectionPermissionFilter());
        target.addAll(CollectionUtils.mapAll(filtered, new CollectionUtils.Mapper<SectionItem, BaseSection>() {
            @Override
            public BaseSection apply(SectionItem value) {
                return new ExtraLaunchableSection(value);
            }
        }));
    }

    /**
     * Update sort order of sections on current list.
     *
     * @param sections List of launcher sections.
     */
    private void sortActions(List<BaseSection> sections) {
        // The indexer is built from this same list, so positions come from its current contents;
        // the sort changes the caller's list.
        Collections.sort(sections, new IndexerComparator(sortOrder.createIndexer(sections)));
    }

    /**
     * Build section list from collection of records.
     *
     * @param records Section groups.
     * @return List of section info.
     */
    private List<PackageEntry> buildSectionList(Collection<SectionGroup> records) {
        // A fresh list on each call, so a rebuild never mixes entries with the previous
        // sectionCache.
        List<PackageEntry> writer = new ArrayList<>();
        return buildSections(records, writer);
    }

    /**
     * Returns the application label.
     *
     * @return The label of the running application.
     */
    public static String getAppLabel() {
        return appLabel;
    }

    /**
     * Creates application primary controller and refreshes the application list.
     *
     * @return Initialized controller.
     * @see PackageRepository
     * @see EntitlementManager
     * @see PolicyManager
     * @see LauncherConfig
     */
    public static LauncherController getInstance() {
        // double checked locking to lazy initialize the instance
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating a controller.
            synchronized (LauncherController.class) {
                if (instance == null) {
                        // The launcher library must be initialized first (LauncherConfig.initialize).
                        Context context = LauncherConfig.getInstance().getContext();
                        PackageRepository applications = new PackageRepository(context, new AppPackageSource());
                        FeatureFilter featureFilter = new FeatureFilter(EntitlementManager.getInstance());
                        PolicyManager policies = PolicyManager.getInstance();
                        instance = new LauncherController(context, applications, policies, featureFilter);
                }
            }
        }

        // Runs on every call, not only on creation: each call refreshes policies, refreshes the
        // package repository, reloads web apps and requests entitlements.
        PolicyManager.getInstance().refreshPolicies();
        instance.refreshRepository();
        instance.loadMarkers();

        return instance;
    }

    /**
     * Every Protect section found is removed, for both packages.
     */
    private void removeProtectApps(ArrayList<BaseSection> workingActions) {
        // traverse list of launcher cells / launch sections and remove every Protect section
        ListIterator<BaseSection> li = workingActions.listIterator();

        // Removal goes through the iterator to keep the traversal valid; every section with either
        // Protect package name is dropped so addProtectActions can add entries with a current
        // launch type.
        while (li.hasNext()) {
            BaseSection section = li.next();
            if (section.getPackageName().equals("com.garrobex.protect")
                    || section.getPackageName().equals("com.garrobex.protect.enterprise")) {
                // remove Protect app from the list
                li.remove();
            }
        }

    }

    private List<BaseSection> createAppStoreItems(String PackageName, AppStoreType appStoreType) {
        // Always returns one AppStoreSection; the package name is empty for the GPLAY and ACCESS
        // cases.
        List<BaseSection> list = new ArrayList<>();

        AppStoreSection actionButton = new AppStoreSection(
                appStoreType
                , PackageName
                , BrowserPolicy2.getIcon(context, DrawableIds.browserIcon)
                , context.getString(ColorIds.browserTitle)
        );
        list.add(actionButton);

        return list;
    }

    // adds a Protect section for each Protect app the user is entitled to
    private void addProtectActions(ArrayList<BaseSection> workingActions) {
        ProtectSection.LaunchType launchType;

        if (isProtectAvailable(context, true)) {
            // ICC only when the package offers the launch service and is installed; otherwise
            // fall back to a store.
            launchType = (ServiceLauncher.canLaunch("com.garrobex.protect.enterprise")
                    && PlayStoreOpener.isPackageInstalled(context, "com.garrobex.protect.enterprise")) ?
                    ProtectSection.LaunchType.ICC : ProtectSection.LaunchType.BB_APPSTORE;
            // The package name serves as both i18n key and action; bringProtectToFront later
            // passes getAction() to GDService.
            BaseSection section = new ProtectSection(
                    launchType,
                    context.getDrawable(ProtectSection.enterpriseIcon),
                    "Protect",
                    "com.garrobex.protect.enterprise",
                    "com.garrobex.protect.enterprise"
            );
            // When both entitlements hold, the enterprise entry is appended before the standard
            // one.
            workingActions.add(section);
        }
        if (isProtectAvailable(context,false)) {
            // Three-way choice: ICC when launchable and installed, else GOOGLE_STORE when the
            // store was found at construction, else BB_APPSTORE. Example: not installed with the
            // store present gives GOOGLE_STORE.
            launchType = ServiceLauncher.canLaunch("com.garrobex.protect")
                    && PlayStoreOpener.isPackageInstalled(context, "com.garrobex.protect")
                    ? ProtectSection.LaunchType.ICC : googlePlayInstalled
                    ? ProtectSection.LaunchType.GOOGLE_STORE : ProtectSection.LaunchType.BB_APPSTORE;
            BaseSection section = new ProtectSection(
                    launchType,
                    context.getDrawable(ProtectSection.protectIcon),
                    "Protect",
                    "com.garrobex.protect",
                    "com.garrobex.protect"
            );
            workingActions.add(section);
        }
    }

    private int[] getSectionTypes(SectionGroup data) {
        // Codes match prepareLaunchActions: 0 application entry, 1 sections, 3 hidden sections, 2
        // extra sections, so {1,3,2} yields visible, then hidden, then extra entries.
        int[] sectionTypes = {1, 3, 2};
        int[] packageOnlySections = {0};
        int[] packageAndExtraSections = {0, 2};

        final boolean isThisAppOrInstalled = context.getPackageName().equals(data.getPackageName()) || data.isInstalled();

        // hasExtraSections is consulted only when the record has no sections; a record with
        // sections that is neither this app nor installed falls through to {0}.
        if (data.hasAnySections()) {
            // all section types are only used for this app or an installed one
            if (isThisAppOrInstalled) {
                return sectionTypes;
            }
        } else if (data.hasExtraSections()) {
            return packageAndExtraSections;
        }
        return packageOnlySections;
    }

    private boolean isProtectAvailable(Context context,boolean isEnterprise){
        // Decided only by entitlement to the enterprise or the standard Protect package name.
        return EntitlementManager.getInstance().isEntitled(isEnterprise?"com.garrobex.protect.enterprise":"com.garrobex.protect");
    }

    private void addLaunchableSections(List<SectionItem> source, ArrayList<BaseSection> dst) {
        // Same screening as addFilteredSections, but survivors become LaunchableSection objects in
        // the main action list.
        List<SectionItem> filtered = CollectionUtils.removeMatching(source, new SectionPermissionFilter());
        dst.addAll(CollectionUtils.mapAll(filtered, new CollectionUtils.Mapper<SectionItem, BaseSection>() {
            @Override
            public BaseSection apply(SectionItem value) {
                return new LaunchableSection(value);
            }
        }));
    }

    private void addSection(final int sectionType, final SectionGroup record, List<PackageEntry> writer) {
        PackageEntry sectionInfo = new PackageEntry(record.getPackageName(), sectionType, record);
        writer.add(sectionInfo);
    }

    private void prepareLaunchActions(List<PackageEntry> reader) {
        // Two outputs: workingActions collects application, visible and hidden sections, while
        // otherActions collects only extra sections from code 2.
        ArrayList<BaseSection> workingActions = new ArrayList<>();
        ArrayList<BaseSection> otherActions = new ArrayList<>();
        GdLogger.logSevere(LauncherController.class, "LAUNCHER_LIB", "prepare launcher action data ****************");
        // 1-based position used only in the log line.
        int i = 1;
        for (PackageEntry record : reader) {
            SectionGroup data = record.getInfo();
            String sectionPackageName = data.getPackageName();
            int sectionType = record.getCode();
            GdLogger.logSevere(LauncherController.class, "LAUNCHER_LIB", sectionPackageName + " " + sectionType + " order =" + i);
            i++;

            int type =
                    record.getCode(); // pull out current record value and pass into a sectionType variable
            switch (type) {
                case 0:
                    workingActions.add(new ApplicationSection(data));
                    break;
                case 1:
                    addLaunchableSections(data.getSections(), workingActions);
                    break;
                case 2:
                    addFilteredSections(data.getExtraSections(), otherActions);
                    break;
                case 3:
                    addLaunchableSections(data.getHiddenSections(), workingActions);
                    break;
                // Codes other than 0 to 3 add nothing.
                default:
                    break;
            }
        }

        // Order matters: the app-store section is dropped and the app-store item refreshed, old
        // Protect entries are removed, new ones with current launch types are added, and only then
        // is the sink given the final lists.
        recordInstalledApps(workingActions);
        removeProtectApps(workingActions);
        addProtectActions(workingActions);
        actionSink.dispatch(workingActions, otherActions);
    }

    /**
     * @param appStoreType Type of the application store IE: UEM (BES) or GooglePlay.
     */
    private void refreshAppStoreSection(AppStoreType appStoreType) {
        GdLogger.logWarning(LauncherController.class, "Launch Internal action data updated.");
        // Without the app-store entitlement nothing is published, so any earlier pending items
        // stay as they were.
        if (EntitlementManager.getInstance().isEntitled("com.garrobex.feature.appstore")) {
            List<BaseSection> appstoreItems= new ArrayList<>();
            GdLogger.logWarning(LauncherController.class, "appstore type:" + appStoreType);
            switch (appStoreType) {
                // MISSING falls through to UEM handling and uses the recorded UEM section's
                // package name.
                case MISSING:
                case UEM:
                    // uemApp is set only by recordInstalledApps, so before any section build this
                    // branch leaves the list empty.
                    if (uemApp == null) {
                        GdLogger.logWarning(LauncherController.class, "UEM app is not installed");
                        break;
                    }
                    appstoreItems = createAppStoreItems(uemApp.getPackageName(), AppStoreType.UEM);
                    break;
                case GPLAY:
                    if (!googlePlayInstalled) {
                        GdLogger.logWarning(LauncherController.class, "Google playstore app is not installed");
                        break;
                    }
                    appstoreItems = createAppStoreItems("", appStoreType);
                    break;
                case ACCESS:
                    if (!accessInstalled){
                        GdLogger.logWarning(LauncherController.class, "Access app is not installed");
                        break;
                    }
                    appstoreItems = createAppStoreItems("", appStoreType);
                    break;
                case INVALID:
                    GdLogger.logDebug(LauncherController.class, "appstore type is invalid");
                    break;
                default:
                    break;
            }

            // An unavailable store or the INVALID type publishes an empty list, which replaces any
            // earlier app-store item.
            itemPublisher.setPendingItems(appstoreItems);
        }
    }

    /**
     * Update section cache.
     *
     * @param items All launcher sections.
     */
    private void updateSections(Collection<SectionGroup> items) {
        // The cache lets onPoliciesUpdated rebuild actions without reading the repository again.
        sectionCache = buildSectionList(items);
        prepareLaunchActions(sectionCache);
    }

    /**
     * @return Get active controller.
     */
    public static LauncherController peekInstance() {
        // null until getInstance first runs; unlike getInstance it triggers no refresh.
        return instance;
    }

    /**
     * Refreshes the feature filter.
     */
    private void loadMarkers() {
        // Only asks the feature filter to request entitlements.
        entitlements.requestEntitlements();
    }

    /**
     * Update application list.
     */
    public void refreshRepository() {
        GdLogger.logWarningTagged(LauncherController.class, "LAUNCHER_LIB", "Refresh applicaitons repository.");
        appRepository.refresh();
        // isUpdate false; this controller is passed to WebAppsManager as listener, and
        // onAppsLoaded hands loaded sections to itemPublisher.
        refreshWebApps(false);
    }

    public ItemRepository getItemRepository() {
        return itemPublisher.getRepository();
    }

    public SecondaryItemRepository getItemOrder() {
        return sectionStore;
    }

    @Override
    public void onUpdateComplete() {
        favorites.notifyServiceUpdated();
    }

    @Override
    public void onPoliciesUpdated() {
        GdLogger.logWarningTagged(LauncherController.class, "LAUNCHER_LIB", "Policies updated.");
        // Markers are notified before actions are rebuilt, and the rebuild reapplies
        // SectionPermissionFilter with the new policies.
        markers.notifyMarkersUpdated();
        // sectionCache stays null until the first repository change or this fallback fills it.
        if (sectionCache != null) {
            GdLogger.logWarningTagged(LauncherController.class, "LAUNCHER_LIB", "Prepare launch actions data from cache.");
            prepareLaunchActions(sectionCache);
        } else {
            GdLogger.logWarningTagged(LauncherController.class, "LAUNCHER_LIB", "Section cache not exist. Update launch data from application list.");
            updateSections(appRepository.getItems());
        }
    }

    @Override
    public void onStatusChanged(int code) {
        ItemRepository repository = getItemRepository();
        SecondaryItemRepository order = getItemOrder();

        // Act as observable and notify others.
        repository.setItems(repository.getItems());
        order.setItems(order.getItems());
    }

    @Override
    public void onStateChanged(AppStoreType appStoreType) {
        GdLogger.logWarningTagged(LauncherController.class, "LAUNCHER_LIB", "LauncherController onAppStoreTypeReceived");

        // Rebuilds only the app-store item, using uemApp and accessInstalled from the last section
        // build.
        refreshAppStoreSection(appStoreType);
    }

    public void refreshWebApps(boolean isUpdate) {
        WebAppsManager.getInstance().loadWebApps(this, isUpdate);
    }

    @Override
    public void onAppsLoaded(List<BaseSection> sections) {
        // Web-app sections skip the section build and permission filter and go straight to
        // itemPublisher as source items.
        itemPublisher.setSourceItems(sections);
    }

    /**
     * Get count of initialized sections.
     *
     * @return Sections count.
     */
    public int getSectionCount() {
        // Counts the sorted extra sections last applied, not the main actions.
        return sectionStore.getItems().size();
    }

    /**
     * Builder of launch actions.
     *
     * @return The launch action builder.
     */
    public PersonalizationService getLaunchActionBuilder() {
        return launchActions;
    }

    public TransformedItemRepository getSectionProvider() {
        return sectionNotifier;
    }

    /**
     * Receiver of prepared launch actions.
     */
    private interface ActionSink {

        void dispatch(ArrayList<BaseSection> workingActions, ArrayList<BaseSection> otherItems);
    }

    /**
     * Applies the first actions directly, then switches to the queued sink.
     */
    private class DirectActionSink implements ActionSink {
        @Override
        public void dispatch(ArrayList<BaseSection> workingActions, ArrayList<BaseSection> otherActions) {
            // Applied on the caller's thread; swapping the sink afterwards sends every later
            // dispatch through the main looper.
            applyLaunchActions(workingActions, otherActions);
            actionSink = new QueuedActionSink();
        }
    }

    /**
     * Posts the latest actions to the main thread.
     */
    private class QueuedActionSink implements ActionSink {
        private final Handler handler;
        private ArrayList<BaseSection> pendingActions, pendingSections;
        private Runnable deliverTask = new Runnable() {
            @Override
            public void run() {
                // Reads the fields when it runs, so it applies whichever lists were stored last.
                applyLaunchActions(pendingActions, pendingSections);
            }
        };

        private QueuedActionSink() {
            this.handler = new Handler(Looper.getMainLooper());
            this.pendingActions = null;
            this.pendingSections = null;
        }

        @Override
        public void dispatch(ArrayList<BaseSection> workingActions, ArrayList<BaseSection> otherActions) {
            // Only the latest pair is kept, and removing the queued task before posting folds a
            // burst into one apply. Example: three dispatches before the main loop runs apply only
            // the third pair.
            this.pendingActions = workingActions;
            this.pendingSections = otherActions;
            handler.removeCallbacks(deliverTask);
            handler.post(deliverTask);
        }
    }

    /**
     * Permission filter.
     */
    private class SectionPermissionFilter implements CollectionUtils.Predicate<SectionItem> {
        @Override
        public Boolean apply(SectionItem value) {
            // Policy is checked before entitlement; returning true marks the section as not
            // permitted for the removeMatching calls.
            if (!policies.isPolicyAllowed(value)) {
                GdLogger.logWarning(PolicyManager.class, "Section " + value + " not permitted due to policies.");
                return true;
            } else if (!entitlements.isAllowedFor(value)) {
                GdLogger.logWarning(PolicyManager.class, "Section " + value + " not permitted. Current user ain't entitled for this feature.");
                return true;
            }
            return false;
        }
    }
}
