/*
 * Parses a response whose respBody object holds an "icons" array into an array of WebAppIcon, each
 * built from a required Id and icon URL string. Parsing errors are logged and produce null or a
 * partly filled array; serialization is not supported.
 */
package converters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apiclient.TypeConverter;
import launcherutil.GdLogger;
import webapps.WebAppIcon;

public class IconListConverter implements TypeConverter<WebAppIcon[]> {

    private static final String LAUNCHER_LIB_TAG = "LAUNCHER_LIB";

    private WebAppIcon iconFromJson(JSONObject jsonObject) throws JSONException {
        final String id = jsonObject.getString("Id");
        final String iconUrl = jsonObject.getString("icon");
        return new WebAppIcon(id,iconUrl);
    }

    @Override
    public WebAppIcon[] deserialize(String response){
        // Stays null if parsing fails before the array is allocated, for example when respBody or
        // icons is missing.
        WebAppIcon[] icons = null;
        try {

            JSONObject jsonObject = new JSONObject(response).getJSONObject("respBody");

            JSONArray jsonIcons = jsonObject.getJSONArray("icons");
            // The array is sized before any element is parsed, so if element 2 of 5 lacks "Id",
            // the returned array keeps element 0 and 1 and has null in the slots from 2 onward.
            icons = new WebAppIcon[jsonIcons.length()];
            for(int i=0; i < jsonIcons.length(); i++){
                icons[i] = iconFromJson(jsonIcons.getJSONObject(i));
            }
        } catch (JSONException e) {
            // The error is only logged; the caller receives whatever icons holds at this point.
            GdLogger.logErrorWithException(IconListConverter.class, LAUNCHER_LIB_TAG, "Error parsing icon data", e);
        }
        return icons;
    }

    @Override
    public String serialize(WebAppIcon[] object) {
        throw new UnsupportedOperationException("No need for serialization");
    }
}
