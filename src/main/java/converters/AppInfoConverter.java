/*
 * Builds an AppInfo2 by parsing the string as a JSON object and passing it to the AppInfo2
 * constructor; malformed JSON prints a stack trace and yields null.
 */
package converters;

import org.json.JSONException;
import org.json.JSONObject;

import apiclient.TypeConverter;
import appinfo.AppInfo2;

public class AppInfoConverter implements TypeConverter<AppInfo2> {

    @Override
    public String serialize(AppInfo2 object) {
        return null;
    }

    @Override
    public AppInfo2 deserialize(String serializedObject) {
        try {
            JSONObject json = new JSONObject(serializedObject);
            return new AppInfo2(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
