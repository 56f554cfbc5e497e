/*
 * Converts a WebApp to and from JSON made of type, name, id, icon change key and an "extra" object
 * of launch settings. The extras must hold either a URL or an appToLaunch value; URL is read first
 * and wins when both exist, and having neither fails the whole web app. launchWithGA and
 * showInLauncher are numeric strings that fall back to 0 when missing or not numbers, with a
 * logged warning. deserialize logs and returns null on any required field failing.
 */
package converters;

import org.json.JSONException;
import org.json.JSONObject;

import apiclient.TypeConverter;
import launcherutil.GdLogger;
import webapps.WebApp;
import webapps.WebAppExtras;

public class WebAppConverter implements TypeConverter<WebApp> {

    private static final String LAUNCHER_LIB_TAG = "LAUNCHER_LIB";

    private WebAppExtras parseWebAppExtras(String extras) throws JSONException
    {
        // The extras arrive as a JSON string, so they are parsed into their own object here; text
        // that is not a JSON object throws and fails the web app.
        final JSONObject jsonObject = new JSONObject(extras);

        String url = null;
        int launchWithGA = 0;
        String appToLaunch = null;
        int showInLauncher = 0;

        try {
            url = jsonObject.getString("URL");
        }
        catch (JSONException e){
            try{
                appToLaunch = jsonObject.getString("appToLaunch");
            } catch (JSONException ex)
            {
                GdLogger.logDebugTagged(WebAppConverter.class,LAUNCHER_LIB_TAG,"Neither url nor appToLaunch fields are found for this shortcut, ignore...");
                // Rethrowing makes fromJsonObject fail, so a shortcut with neither URL nor
                // appToLaunch is dropped, not built with both null.
                throw ex;
            }
        }

        // launchWithGA is read only for URL shortcuts. The value is a string parsed as int, and a
        // non-numeric value is treated like a missing one.
        if(appToLaunch == null) {
            try {
                // For example, "1" gives 1, while "yes" or a missing key leaves 0.
                launchWithGA = Integer.parseInt(jsonObject.getString("launchWithGA"));
            } catch (JSONException | NumberFormatException e) {
                GdLogger.logWarningTagged(WebAppConverter.class,LAUNCHER_LIB_TAG,"launchWithGA is not specified, defaulting to open in native browser");
            }
        }

        try {
            // Read for both shortcut kinds; WebAppsResponseConverter keeps an app only when this
            // value is 1.
            showInLauncher = Integer.parseInt(jsonObject.getString("showInLauncher"));
        }
        catch(JSONException | NumberFormatException e){
            GdLogger.logWarningTagged(WebAppConverter.class,LAUNCHER_LIB_TAG,"showinLauncher is not specified, defaulting not to show in launcher");
        }

        return new WebAppExtras(url, launchWithGA, appToLaunch, showInLauncher);
    }

    private String serializeWebApp(final WebApp webApp){
        final JSONObject jsonObject = new JSONObject();

        try
        {
            // The type key carries the version; fromJsonObject reads it back as the first WebApp
            // constructor argument.
            jsonObject.put("type", webApp.getVersion());
            jsonObject.put("name", webApp.getName());
            jsonObject.put("id", webApp.getId());
            jsonObject.put("iconChKey", webApp.getIconChangeKey());
            jsonObject.put("extra", extrasToJson(webApp.getWebAppExtras()));
        }
        catch(JSONException e)
        {
            // ignore
        }

        return jsonObject.toString();
    }

    private JSONObject extrasToJson(WebAppExtras extras)
    {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("URL", extras.getUrl());
            // showInLauncher is written from the extra flags and launchWithGA from the flags, the
            // reverse naming of the constructor argument order used when parsing.
            jsonObject.put("showInLauncher", extras.getExtraFlags());
            jsonObject.put("appToLaunch", extras.getAppToLaunch());
            jsonObject.put("launchWithGA", extras.getFlags());
        }
        catch(JSONException e)
        {
            //ignore
        }
        return jsonObject;
    }

    private WebApp fromJsonObject(JSONObject jsonObject) throws JSONException {
        final int type = jsonObject.getInt("type");
        final String name = jsonObject.getString("name");
        final String id = jsonObject.getString("id");
        final String iconChKey = jsonObject.getString("iconChKey");
        // All four top-level fields are required; any one missing throws before the extras are
        // parsed.
        final WebAppExtras extras = parseWebAppExtras(jsonObject.getString("extra"));

        return new WebApp(type, id, name, iconChKey, extras);
    }

    @Override
    public WebApp deserialize(String serializedObject){
        WebApp webApp = null;
        try {
            webApp = fromJsonObject(new JSONObject(serializedObject));
        } catch (JSONException e) {
            GdLogger.logWarningTagged(WebAppConverter.class, LAUNCHER_LIB_TAG, "Failed to extract webapp. is json wrong?");
        }
        return webApp;
    }

    @Override
    public String serialize(WebApp object) {
        return serializeWebApp(object);
    }
}
