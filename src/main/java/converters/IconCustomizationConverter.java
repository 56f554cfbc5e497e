/*
 * Parses an icon customization response into an AppInfoList holding an enable flag, a server
 * version string and a list of AppInfo2 images. The data sits under an IconCustomization object;
 * enable and serverVersion are optional and default to false and an empty string. Any JSON error,
 * including a missing IconCustomization object or a malformed image entry, makes deserialize
 * return a disabled, empty AppInfoList in place of null, so callers always receive an object.
 */
package converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apiclient.TypeConverter;
import appinfo.AppInfo2;
import appinfo.AppInfoList;

/**
 * Converter for the icon customization response.
 */
public class IconCustomizationConverter implements TypeConverter<AppInfoList> {

    private List<AppInfo2> parseImages(final JSONArray imagesJson)
            throws JSONException {
        // optJSONArray gives null when "images" is absent or not an array, which becomes an empty
        // list here.
        if (imagesJson == null) {
            return Collections.emptyList();
        }
        final List<AppInfo2> imagesArray = new ArrayList<>();
        final int length = imagesJson.length();
        for (int i = 0; i < length; ++i) {
            // Each element must be a JSON object; one that is not throws and, via deserialize,
            // discards every image, not just that one.
            final JSONObject iconJson = imagesJson.getJSONObject(i);
            final AppInfo2 icon = new AppInfo2(iconJson);
            imagesArray.add(icon);
        }
        return imagesArray;
    }

    private String toJsonString(final AppInfoList customization) {
        return null;
    }

    private AppInfoList fromJsonObject(JSONObject jsonObject) throws JSONException {
        final JSONObject jsonIconCustomization = jsonObject.getJSONObject("IconCustomization");
        if (jsonIconCustomization == null) {
            throw new JSONException("Invalid customization response format");
        }
        final boolean enableStatus = jsonIconCustomization.optBoolean("enable", false);
        final String serverVersion = jsonIconCustomization.optString("serverVersion", "");
        // Images are parsed only after the two scalar fields, and a failure here still replaces
        // the whole result with the empty default.
        final List<AppInfo2> images = parseImages(jsonIconCustomization.optJSONArray("images"));
        return new AppInfoList(enableStatus, serverVersion, images);
    }

    @Override
    public String serialize(AppInfoList object) {
        return toJsonString(object);
    }

    @Override
    public AppInfoList deserialize(String serializedObject) {
        AppInfoList customization;
        try {
            customization = fromJsonObject(new JSONObject(serializedObject));
        } catch (JSONException ex) {
            customization = new AppInfoList(false, "", Collections.<AppInfo2>emptyList());
        }
        return customization;
    }
}
