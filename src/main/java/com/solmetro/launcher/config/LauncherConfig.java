/*
 * Static accessors over one JSON-backed ConfigStore for launcher settings: web app state,
 * personalization ordering, service caches, position and size, section policies, server
 * selections, coach marks and icon timestamps. The class cannot be instantiated. Class
 * initialisation creates the store and runs migrations before any accessor body executes. Save
 * methods return the store's success flag. Multi-key saves chain the writes with &&, so a failed
 * write skips the later ones and can leave only the earlier keys updated.
 */
package com.solmetro.launcher.config;

import icons.IconTimestamps;

import serverselection.CachedSelection;

import app.launcher.migration.LauncherMigrations;

import converters.SyncListConverter;

import appinfo.AppSnapshot;

import launcherutil.GdLogger;

import configstore.ConfigStore;
import storage.JsonStore;

import ordering.OrderingSettings;

import geometry.RelativePoint;
import geometry.Size;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class LauncherConfig {

    private LauncherConfig() {
    }

    public enum PolicySection {
        /**
         * Each constant holds the store key its policy map is saved and read under.
         */
        INTERNAL("sectionPoliciesInternal"), EXTERNAL("sectionPoliciesExternal");

        private final String key;


        PolicySection(String key) {
            this.key = key;
        }
    }

    /* Web apps constants */
    private static final String WEB_APPS_LAST_REQ_TIME_KEY = "webAppsLastReqTime";
    private static final String WEB_APPS_CHANGE_KEY_KEY = "webAppsChangeKey";
    private static final String WEB_APPS_JSON_KEY = "webAppsJson";
    private static final String WEB_APPS_UNSEEN_COUNT_KEY = "webAppsUnseenCountKey";

    private static final String APP_STORE_TYPE = "appStoreType";

    private static final String LAUNCHER_POSITION_PART_LEFT = "launcherPositionPartLeft";
    private static final String LAUNCHER_POSITION_PART_TOP = "launcherPositionPartTop";
    private static final String LAUNCHER_CONTAINER_WIDTH = "launcherContainerWidth";
    private static final String LAUNCHER_CONTAINER_HEIGHT = "launcherContainerHeight";

    /* Personalization */
    private static final String PERSONALIZATION_LOCAL_MARKER = "personalizationLocalMarker";
    private static final String PERSONALIZATION_SERVER_MARKER = "personalizationServerMarker";
    private static final String PERSONALIZATION_ORDERING_LIST = "personalizationOrderList";

    /**
     * Static initialisers run in textual order, so the store exists before the migrations below
     * run.
     */
    private static final ConfigStore store = JsonStore.create("launcher_config.json");

    static {
        // Runs once, when the class is first used.
        LauncherMigrations.runMigrations();
    }

    public static boolean isCustomizationEnabled() {
        return store.getBoolean("customizationEnabled", false);
    }

    public static boolean saveCustomizationEnabled(boolean value) {
        GdLogger.logDebug(LauncherConfig.class,"[Caching castomization] enabled: " + value);
        return store.putValue("customizationEnabled", value);
    }


    /**
     * Wraps the ordering in a snapshot with empty text fields and the current time, then
     * serialises it to JSON. It writes the two markers first and the JSON last, so a failure can
     * leave new markers beside an old list.
     */
    public static boolean saveLauncherPersonalization(OrderingSettings.OrderingState info) {
        AppSnapshot orderingItem =
                new AppSnapshot("", info.ordering, new Date(), "");
        String orderingItemJson = new SyncListConverter().serialize(orderingItem);

        return store.putValue(PERSONALIZATION_LOCAL_MARKER, info.localMarker)
                && store.putValue(PERSONALIZATION_SERVER_MARKER, info.syncMarker)
                && store.putValue(PERSONALIZATION_ORDERING_LIST, orderingItemJson);
    }

    /**
     * Both markers default to null when absent. If the JSON deserialises to null, the ordering
     * list is empty rather than null.
     */
    public static OrderingSettings.OrderingState getLauncherPersonalization() {
        String orderingInfoJson = store.getString(PERSONALIZATION_ORDERING_LIST, "");
        GdLogger.logDebug(LauncherConfig.class, "getLauncherPersonalizationData, orderingInfoJson: " + orderingInfoJson);
        AppSnapshot orderingRecord = orderingInfoJson == null ? null : new SyncListConverter().deserialize(orderingInfoJson);
        return new OrderingSettings.OrderingState(store.getString(PERSONALIZATION_LOCAL_MARKER, null),
                store.getString(PERSONALIZATION_SERVER_MARKER, null),
                orderingRecord == null ? Collections.emptyList() : orderingRecord.items);
    }

    /**
     * Removes exactly the three keys written by saveLauncherPersonalization, so both markers read
     * back as null afterwards.
     */
    public static void clearPersonalization() {
        store.remove(PERSONALIZATION_LOCAL_MARKER);
        store.remove(PERSONALIZATION_SERVER_MARKER);
        store.remove(PERSONALIZATION_ORDERING_LIST);
    }

    public static long getWebAppsLastReqTime() {
        // Returns 0 when no request time has been stored.
        return store.getLong(WEB_APPS_LAST_REQ_TIME_KEY, 0);
    }

    public static boolean saveWebAppsLastReqTime(Long timeMillis) {
        return store.putValue(WEB_APPS_LAST_REQ_TIME_KEY, timeMillis);
    }

    public static String getWebAppsChangeKey() {
        return store.getString(WEB_APPS_CHANGE_KEY_KEY, "");
    }

    public static boolean saveWebAppsChangeKey(String key) {
        return store.putValue(WEB_APPS_CHANGE_KEY_KEY, key);
    }

    public static String getWebAppsJson() {
        return store.getString(WEB_APPS_JSON_KEY, "");
    }

    public static boolean saveWebAppsJson(String json) {
        return store.putValue(WEB_APPS_JSON_KEY, json);
    }

    public static int getWebAppsUnseenCount() {
        return store.getInt(WEB_APPS_UNSEEN_COUNT_KEY, 0);
    }

    public static boolean saveWebAppsUnseenCount(int count) {
        return store.putValue(WEB_APPS_UNSEEN_COUNT_KEY, count);
    }


    public static boolean savePreviousUpgradeVersion(int version) {
        return store.putValue("PreviousUpgradeVersion", version);
    }

    public static int getPreviousUpgradeVersion() {
        return store.getInt("PreviousUpgradeVersion", 0);
    }

    private static final String MARKER_SERVICE_CACHE = "markerServiceCache";

    public static boolean saveMarkerServiceCache(Map<String, String> map) {
        return store.putMap(MARKER_SERVICE_CACHE, map);
    }

    public static Map<String, String> getMarkerServiceCache() {
        return store.getMap(MARKER_SERVICE_CACHE, String.class);
    }

    private static final String FAV_SERVICE_CACHE = "favServiceCache";

    public static Map<String, Boolean> getFavServiceCache() {
        return store.getMap(FAV_SERVICE_CACHE, Boolean.class);
    }

    /**
     * The same key is written with a boolean by saveFavServiceEnabled and with a map by
     * saveFavServiceCache.
     */
    public static boolean isFavServiceCached() {
        return store.getBoolean(FAV_SERVICE_CACHE, false);
    }

    public static boolean saveFavServiceCache(Map<String, Boolean> map) {
        return store.putMap(FAV_SERVICE_CACHE, map);
    }

    public static boolean saveFavServiceEnabled(boolean enabled) {
        return store.putValue(FAV_SERVICE_CACHE, enabled);
    }

    /**
     * Each coordinate defaults to -1.0 when not stored.
     */
    public static RelativePoint getLauncherPosition() {
        return new RelativePoint(store.getFloat(LAUNCHER_POSITION_PART_LEFT, -1.0f),
                store.getFloat(LAUNCHER_POSITION_PART_TOP, -1.0f));
    }

    /**
     * The top coordinate is written only if writing the left coordinate succeeds.
     */
    public static boolean saveLauncherPosition(RelativePoint position) {
        return store.putValue(LAUNCHER_POSITION_PART_LEFT, position.getX())
                && store.putValue(LAUNCHER_POSITION_PART_TOP, position.getY());
    }

    /**
     * Width and height each default to 0 when absent.
     */
    public static Size getLauncherContainerSize() {
        return new Size(store.getInt(LAUNCHER_CONTAINER_WIDTH, 0),
                store.getInt(LAUNCHER_CONTAINER_HEIGHT, 0));
    }

    public static boolean saveLauncherContainerSize(Size size) {
        return store.putValue(LAUNCHER_CONTAINER_WIDTH, size.getWidth()) &&
                store.putValue(LAUNCHER_CONTAINER_HEIGHT, size.getHeight());
    }

    private static final String LAUNCHER_CONTAINER_OFFSET_WIDTH = "launcherContainerOffsetWidth";
    private static final String LAUNCHER_CONTAINER_OFFSET_HEIGHT = "launcherContainerOffsetHeight";

    public static Size getLauncherContainerOffset() {
        return new Size(store.getInt(LAUNCHER_CONTAINER_OFFSET_WIDTH, 0),
                store.getInt(LAUNCHER_CONTAINER_OFFSET_HEIGHT, 0));
    }

    public static boolean saveLauncherContainerOffset(Size size) {
        return store.putValue(LAUNCHER_CONTAINER_OFFSET_WIDTH, size.getWidth()) &&
                store.putValue(LAUNCHER_CONTAINER_OFFSET_HEIGHT, size.getHeight());
    }

    public static boolean saveAppStoreType(int type) {
        return store.putValue(APP_STORE_TYPE, type);
    }

    public static int getAppStoreType() {
        return store.getInt(APP_STORE_TYPE, 0);
    }

    /**
     * The map must not be null, because its size is logged before saving. Each section's policies
     * are kept under that section's own key.
     */
    public static boolean saveSectionPolicies(PolicySection origin, HashMap<String, Boolean> map) {
        GdLogger.logDebug(LauncherConfig.class, "[Caching policies] origin: " + origin + ", count: " + map.size());
        return store.putMap(origin.key, map);
    }

    public static HashMap<String, Boolean> getSectionPolicies(PolicySection origin) {
        return store.getMap(origin.key, Boolean.class);
    }

    public static Map<String, CachedSelection> getSavedGemsServers() {
        return store.getMap("savedGemsServers", CachedSelection.class);
    }

    /**
     * Each server is stored as its JSON string, while getSavedGemsServers reads the same key back
     * as CachedSelection values through the store's typed getMap. The store's write result is not
     * returned.
     */
    public static void saveSavedGemsServers(Map<String, CachedSelection> servers) {
        Map<String, String> serversJSON = new HashMap<>();
        for (Map.Entry<String, CachedSelection> entry : servers.entrySet()) {
            serversJSON.put(entry.getKey(), entry.getValue().toJson());
        }
        store.putMap("savedGemsServers", serversJSON);
    }

    /**
     * Stored under the key dalmeDexSeen and read back as a HashSet, so duplicate ids collapse to
     * one.
     */
    public static boolean saveCoachMarksSeen(Collection<Integer> coachMarksSeen) {
        return store.putCollection("dalmeDexSeen", coachMarksSeen);
    }

    public static HashSet<Integer> getCoachMarksSeen() {
        return store.getIntSet("dalmeDexSeen");
    }

    /**
     * Wraps whatever map the store returns for this key in IconTimestamps.
     */
    public static IconTimestamps getCustomizationCacheIcons(){
        Map<String, Long> map = store.getMap("customizationCacheIcons", Long.class);
        return new IconTimestamps(map);
    }

    public static boolean saveCustomizationCacheIcons(IconTimestamps newIcons){
        return store.putMap("customizationCacheIcons", newIcons.toMap());
    }

    /**
     * Clears the cache by writing an empty map rather than removing the key.
     */
    public static boolean clearCustomizationCacheIcons() {
        return store.putMap("customizationCacheIcons", new HashMap<>());
    }
}
