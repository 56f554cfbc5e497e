package e3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import conversion.Converter;
import f4.GdLogger;
import webapp.IconEntry;

/**
 * Reads icons from respBody.icons. This converter is read-only.
 */
public class IconListConverter implements Converter<IconEntry[]> {

    private static final String LAUNCHER_LIB_TAG = "LAUNCHER_LIB";

    private IconEntry iconFromJson(JSONObject jsonObject) throws JSONException {
        final String id = jsonObject.getString("Id");
        final String iconUrl = jsonObject.getString("icon");
        return new IconEntry(id,iconUrl);
    }

    @Override
    public IconEntry[] deserialize(String response){
        // If respBody or icons is missing, the result is null. If an element fails, the array is
        // still returned, with that slot and every later slot left null.
        IconEntry[] icons = null;
        try {

            JSONObject jsonObject = new JSONObject(response).getJSONObject("respBody");

            JSONArray jsonIcons = jsonObject.getJSONArray("icons");
            icons = new IconEntry[jsonIcons.length()];
            for(int i=0; i < jsonIcons.length(); i++){
                icons[i] = iconFromJson(jsonIcons.getJSONObject(i));
            }
        } catch (JSONException e) {
            GdLogger.logErrorWithException(IconListConverter.class, LAUNCHER_LIB_TAG, "Error parsing icon data", e);
        }
        return icons;
    }

    @Override
    public String serialize(IconEntry[] object) {
        throw new UnsupportedOperationException("No need for serialization");
    }
}
