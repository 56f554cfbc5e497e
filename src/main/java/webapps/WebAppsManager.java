/*
 * Loads web app entries as sections for a WebAppsListener, first from locally stored items and
 * then, when due, from the app store service. loadWebApps sets up the icon store, replays the
 * cache, then posts a getApps request whose reply goes to handleUemResponse. When the reply
 * carries a new change key, missing http schemes are added, icons are requested for ids not
 * already stored, and the new items and key are saved and replayed through loadFromCache. The
 * single instance shares imageStore and the retry policy across all requests.
 */
package webapps;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;

import serverselection.ServerRequestManager;
import com.solmetro.launcher.LauncherConfig;
import com.solmetro.launcher.storage.LauncherStorage;
import apiclient.ContentType;
import apiclient.Request;
import apiclient.MessageBody;
import launcherutil.CollectionUtils;
import launcherutil.GdLogger;
import launcherutil.LauncherHelper;
import apiclient.ApiResponse;
import apiclient.ResponseCallback;
import configstore.ImageFileStore;
import apiclient.Filter;
import apiclient.RetryDelays;
import apiclient.FilteredRetryDelays;
import app.launcher.sections.BaseSection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads web apps from the local cache and from the UEM server
 */
public class WebAppsManager {
	
	/**
	 * Four hours; a non-forced load is skipped until the time since startup reaches this.
	 */
	private static final long REFRESH_INTERVAL_MS = TimeUnit.HOURS.toMillis(4);
	/**
	 * Sole instance; the constructor is private, so callers go through getInstance.
	 */
	private static final WebAppsManager INSTANCE = new WebAppsManager();

    /**
     * Replaced on every loadWebApps call and read by createSection, so loadWebApps must run before
     * any section is built.
     */
    private ImageFileStore imageStore;

    /**
     * Shared by every request sent here: three retries, with a filter that accepts every response.
     */
    private final RetryDelays<ApiResponse> retryDelays = FilteredRetryDelays.builder()
            .setRetryCount(3)
            .setFilter(new Filter<ApiResponse>() {
                @Override
                public boolean accept(ApiResponse response) {
                    return true;
                }
            })
            .build();

    private WebAppsManager() {
    }

    /**
     * Builds a JSON object with req set to registerForGNPNotifications and reqBody holding the
     * token; on a JSONException the warning is logged and the partly filled object is still
     * returned.
     */
    private JSONObject buildRegisterGnpRequest(String gnpToken) {
        JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put("req", "registerForGNPNotifications");
            JSONObject body = new JSONObject().put("token", gnpToken);
            requestJSON.put("reqBody", body);
        } catch (JSONException e) {
            GdLogger.logWarningTagged(this, "WebApps", "JSONException occured when registering gnp token with UEM");
        }
        return requestJSON;
    }

    /**
     * Requests icons only for descriptors whose ids are not among the stored items; with none left
     * it returns without calling the listener.
     */
    private void fetchAppsFromServer(final List<WebApp> descriptors, final WebAppsListener listener) {
        String[] iconIds = extractIds(descriptors);
        if (iconIds.length == 0) {
            return;
        }

        final Request request = Request.post(
                "com.garrobex.gdservice.appstore",
                "/bbd/appsStore/requests",
                new Request.HeaderBuilder(),
                new MessageBody(ContentType.JSON, buildIconRequest(iconIds)));

        ServerRequestManager.getInstance().send(request, retryDelays, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, Request request) {
                // A failed response is dropped without notifying the listener.
                if (!response.isSuccessful()) return;
                WebAppIcon[] iconEntries = response.parseBody(WebAppIcon[].class);
                List<WebAppIcon> entries = Arrays.asList(iconEntries);
                // Sections are built from all descriptors, not just the new ids, using the freshly
                // fetched icon entries.
                List<BaseSection> entities = convertToWebApps(descriptors, entries);

                // Icons are written to imageStore before the listener receives the sections.
                LauncherHelper.saveIcons(imageStore, entries);
                listener.onAppsLoaded(entities);
            }
        });
    }

    /**
     * The request carries the stored change key as chKey, which handleUemResponse later compares
     * with the key in the reply.
     */
    private JSONObject buildGetAppsRequest() {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("req", "getApps");
            JSONObject body = new JSONObject().put("chKey", LauncherStorage.loadString());
            requestJson.put("reqBody", body);
        } catch (JSONException e) {
            GdLogger.logWarningTagged(this, "WebApps", "JSONException occured when updating presence subscription.");
        }
        return requestJson;
    }

    /**
     * A section is an AccessWebApp only when the descriptor is flagged as a link and its URL is
     * non-empty with an http or https scheme, matched case-insensitively; anything else, such as a
     * link with an ftp URL or an unflagged https URL, becomes a NativeWebApp carrying the package
     * to launch.
     */
    private BaseSection createSection(WebApp webAppDescriptor, List<WebAppIcon> iconEntries, boolean isLink) {
        BitmapDrawable icon = LauncherHelper.getIconDrawable(webAppDescriptor, iconEntries, imageStore);
        String label = webAppDescriptor.getName();
        String id = webAppDescriptor.getId();
        String packageName = webAppDescriptor.getWebAppExtras().getAppToLaunch();
        String url = webAppDescriptor.getWebAppExtras().getUrl();
        boolean isUrlValid = false;

        if (!TextUtils.isEmpty(url)) {
            String scheme = Uri.parse(url).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                isUrlValid = true;
            }
        }

        if (isUrlValid && isLink) {
            return new AccessWebApp(icon, label, url, id);
        } else {
            return new NativeWebApp(icon, label, url, id, packageName);
        }
    }

    private void loadFromCache(WebAppsListener listener) {
        GdLogger.logWarningTagged(this, "webApps", "loadFromCache type:" + WebAppsResponse.AppStoreType.fromOrdinal(LauncherStorage.loadPreference()));
        // The stored store type is reported before the item check, so the listener gets it even
        // when the cache holds no apps.
        listener.onStateChanged(WebAppsResponse.AppStoreType.fromOrdinal(LauncherStorage.loadPreference()));

        List<WebApp> items = LauncherHelper.loadItems();
        if (items == null || items.isEmpty()) {
            GdLogger.logWarningTagged(this, "webApps", "loadFromCache Empty web app list");
            return;
        }

        // An empty icon list is passed here; only fetchAppsFromServer supplies fresh icon entries.
        List<BaseSection> entities = convertToWebApps(items, Collections.<WebAppIcon>emptyList());

        listener.onAppsLoaded(entities);
        listener.onStatusChanged(LauncherStorage.loadIndex());
    }

    private List<BaseSection> convertToWebApps(List<WebApp> descriptor, final List<WebAppIcon> icons) {
        return CollectionUtils.mapAll(
                descriptor,
                new CollectionUtils.Mapper<WebApp, BaseSection>() {
                    @Override
                    public BaseSection apply(WebApp webAppDescriptor) {
                        // A flags value of exactly 1 marks the entry as a link; any other value,
                        // such as 0 or 3, does not.
                        boolean isLink = webAppDescriptor.getWebAppExtras().getFlags() == 1;
                        return createSection(webAppDescriptor, icons, isLink);
                    }
                }
        );
    }


    public static WebAppsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Drops items that SameItemPredicate matches against the currently stored list, then maps the
     * rest to ids; e.g. three fetched items of which two match yield one id.
     */
    private String[] extractIds(List<WebApp> items) {
        List<WebApp> newItems = CollectionUtils.removeMatching(items, new LauncherHelper.SameItemPredicate(LauncherHelper.loadItems()));
        List<String> ids = CollectionUtils.mapAll(newItems, new LauncherHelper.IdExtractor());
        return ids.toArray(new String[ids.size()]);
    }

    private void handleUemResponse(ApiResponse response, Request request, WebAppsListener listener) {
        WebAppsResponse webAppsResponse = response.parseBody(WebAppsResponse.class);
        // success is false only when the body could not be parsed into a WebAppsResponse.
        boolean success = webAppsResponse != null;

        // The result toast is shown only for requests that carried X-ForceReload true, and it is
        // shown for failures too.
        if (isForceReload(request.getHeaders())) {
            LauncherHelper.showResultToast(success);
        }

        if (!success) {
            GdLogger.logWarningTagged(this, "webApps", "handleUEMServerResponse failed response");
            return;
        }

        LauncherHelper.recordStartupTime();

        String newChangeKey = webAppsResponse.getChangeKey();
        String changeKey = LauncherStorage.loadString();

        // Unseen count and store type are stored before the change key check, so both update even
        // when the app list has not changed.
        LauncherHelper.setStoredIndex(webAppsResponse.getUnseenAppsCount());
        LauncherHelper.setPreference(webAppsResponse.getAppStoreType().ordinal());

        // An unchanged key means the stored items are current: only the state callback fires and
        // no items are rewritten.
        if (newChangeKey.equals(changeKey)) {
            GdLogger.logWarningTagged(this, "WebApps", "handleUEMServerResponse Change key same");
            listener.onStateChanged(WebAppsResponse.AppStoreType.fromOrdinal(LauncherStorage.loadPreference()));
            return;
        }

        // Adds a missing http scheme to each URL; the WebApp objects are changed in place.
        List<WebApp> webApps = CollectionUtils.mapAll(webAppsResponse.getWebApps(), new HttpSchemeFixer());

        if (!webApps.isEmpty()) {
            // Must run before saveItems replaces the stored list, since extractIds compares
            // against that list to pick the ids needing icons.
            fetchAppsFromServer(webApps, listener);
        }

        LauncherHelper.setStoredString(webAppsResponse.getChangeKey());
        LauncherHelper.saveItems(webApps);
        // Re-reads what was just saved, so the listener gets the new sections, state and count
        // from storage.
        loadFromCache(listener);
    }

    private JSONObject buildIconRequest(String[] iconIds) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("req", "getAppsIcon");

            JSONArray jsonArray = new JSONArray();
            for (String id : iconIds) {
                jsonArray.put(id);
            }

            JSONObject body = new JSONObject().put("Ids", jsonArray);
            requestJson.put("reqBody", body);
        } catch (JSONException e) {
            GdLogger.logWarningTagged(this, "WebApps", "JSONException occured when updating presence subscription.");
        }
        return requestJson;
    }

    /**
     * Uses the first X-ForceReload header only; any value other than "true", ignoring case, reads
     * as false.
     */
    private boolean isForceReload(Request.Header[] headers) {
        for (Request.Header header : headers) {
            if (header.name.equals("X-ForceReload")) {
                return Boolean.parseBoolean(header.value);
            }
        }
        return false;
    }

    private void loadFromUemServer(boolean staticAppsUpdated, boolean forceReload, final WebAppsListener listener) {
        // Skips the request unless static apps were updated or getLastRefreshTime() is at least
        // REFRESH_INTERVAL_MS since startup.
        if (!staticAppsUpdated && LauncherHelper.getTimeSinceStartup() < REFRESH_INTERVAL_MS) {
            GdLogger.logWarningTagged(this, "webApps", "loadFromUEMServer return");
            return;
        }

        GdLogger.logWarningTagged(this, "webApps", "loadFromUEMServer start loading");
        // Posts a getApps request; the X-ForceReload header is added only when forceReload is
        // true.
        final Request request = Request.post(
                "com.garrobex.gdservice.appstore",
                "/bbd/appsStore/requests",
                buildHeaders(forceReload),
                new MessageBody(ContentType.JSON, buildGetAppsRequest()));

        ServerRequestManager.getInstance().send(request, retryDelays, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, Request request) {
                handleUemResponse(response, request, listener);
            }
        });
    }

    private Request.HeaderBuilder buildHeaders(boolean forceReload) {
        Request.HeaderBuilder builder = new Request.HeaderBuilder();
        if (forceReload) {
            builder.add("X-ForceReload", "true");
        }
        return builder;
    }

    /**
     * Sends the token registration on the same service path and retry policy, passing the reply
     * straight to the caller's callback.
     */
    public void requestGnpToken(String token, ResponseCallback callback) {
        final Request request = Request.post(
                "com.garrobex.gdservice.appstore",
                "/bbd/appsStore/requests",
                buildHeaders(false),
                new MessageBody(ContentType.JSON, buildRegisterGnpRequest(token)));
        ServerRequestManager.getInstance().send(request, retryDelays, callback);
    }

    public void loadWebApps(WebAppsListener listener, boolean newlyStarted) {
        GdLogger.logWarningTagged(this, "loadWebApps", "force:" + newlyStarted);
        // The icon store is created before loadFromCache, which builds sections that read it.
        imageStore = new ImageFileStore(LauncherConfig.getInstance().getContext(), "webAppsIcons");
        loadFromCache(listener);
        // A fresh start both bypasses the four hour interval and marks the request as a forced
        // reload.
        loadFromUemServer(newlyStarted, newlyStarted, listener);
    }

    private static class HttpSchemeFixer implements CollectionUtils.Mapper<WebApp, WebApp> {
        @Override
        public WebApp apply(WebApp item) {
            final String url = item.getWebAppExtras().getUrl();
            try {
                if (TextUtils.isEmpty(Uri.parse(url).getScheme())) {
                    final URL httpUrl = new URL("http", url, "");
                    item.getWebAppExtras().setUrl(httpUrl.toString());
                }
            }
            catch (NullPointerException | MalformedURLException e) {
                // Ignore
            }

            return item;
        }
    }
}
