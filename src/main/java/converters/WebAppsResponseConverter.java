/*
 * Parses a server response whose respBody holds a change key, an optional app store value, an
 * unseen-app count and an "apps" array, into a WebAppsResponse. Each app element is a JSON string
 * handed to WebAppConverter, and only apps of version 0 whose show-in-launcher flag is 1 are kept.
 * Serialization writes the same respBody shape back, with each app re-serialized through
 * WebAppConverter into a string.
 */
package converters;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apiclient.TypeConverter;
import launcherutil.GdLogger;
import webapps.WebApp;
import webapps.WebAppsResponse;

public class WebAppsResponseConverter implements TypeConverter<WebAppsResponse> {

    private final TypeConverter<WebApp> webAppConverter = new WebAppConverter();

    private JSONArray webAppsToJson(List<WebApp> webApps)
    {
        final JSONArray jsonArray = new JSONArray();
        for(WebApp webApp : webApps)
        {
            // Each app is stored as a string, not a nested object, because parseWebApps reads
            // elements with getString and passes them to WebAppConverter.
            jsonArray.put(webAppConverter.serialize(webApp));
        }

        return jsonArray;
    }

    private WebAppsResponse parseResponse(JSONObject jsonObject) throws JSONException
    {
        // Missing respBody, apps or chKey throws and makes deserialize return null.
        final JSONObject jsonResponse = jsonObject.getJSONObject("respBody");

        GdLogger.logWarningTagged(this,"Dana", " GetWebAppsResponse"+ jsonResponse.toString());
        final JSONArray apps = jsonResponse.getJSONArray("apps");
        final String chKey = jsonResponse.getString("chKey");
        // unseenApps defaults to 0 and appStore to null when absent.
        final int unseenApps = jsonResponse.optInt("unseenApps",0);
        final String appstore = jsonResponse.optString("appStore",null);

        return new WebAppsResponse(appstore,chKey, parseWebApps(apps), unseenApps);
    }

    private List<WebApp> parseWebApps(JSONArray webAppsJson) throws JSONException
    {
        final List<WebApp> webApps = new ArrayList<>();

        for(int i = 0; i < webAppsJson.length(); i++)
        {
            final String webAppString = webAppsJson.getString(i);
            // An app that fails to parse comes back null and is skipped, leaving the others in the
            // list.
            final WebApp app = webAppConverter.deserialize(webAppString);
            // keep only type 0 web apps that are shown in the launcher
            if (app != null) {
                // For example, an app of type 1 is dropped, and an app of type 0 with
                // showInLauncher 0 is dropped too; only type 0 with showInLauncher 1 is added.
                if (app.getVersion() == 0) {
                    int showinLauncher = app.getWebAppExtras().getExtraFlags();
                    if (showinLauncher == 1) {
                        webApps.add(app);
                    }
                }

            }
        }
        return webApps;
    }

    @Override
    public WebAppsResponse deserialize(String serializedObject) {
        try {
            return parseResponse(new JSONObject(serializedObject));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String serialize(WebAppsResponse webAppsResponse) {
        JSONObject rootObject = new JSONObject();
        JSONObject respBody = new JSONObject();

        try {
            respBody.put("chKey", webAppsResponse.getChangeKey());
            respBody.put("appStore", webAppsResponse.getAppStoreType());
            // All apps of the response are written, so reading this back applies the version and
            // launcher filter again.
            respBody.put("apps", webAppsToJson(webAppsResponse.getWebApps()));
            respBody.put("unseenApps", webAppsResponse.getUnseenAppsCount());

            rootObject.put("respBody", respBody);
        } catch (JSONException e) {
            //ignore
        }

        return rootObject.toString();
    }
}
