/*
 * Converts an AppSnapshot to and from a JSON object holding its id, update time, sync marker and
 * an ordered list of entries. Dates are delegated to DateConverter, so UpdateTime is epoch
 * milliseconds as a string, and each entry is delegated to AppEntryConverter, so OrderedList holds
 * serialized strings. On read, entries that fail to parse are dropped while the rest keep their
 * order; a missing id, UpdateTime, SyncMarker or OrderedList makes deserialize return null.
 */
package converters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apiclient.TypeConverter;
import appinfo.AppNode;
import appinfo.AppSnapshot;

/**
 * Converts an AppSnapshot to and from JSON. Each OrderedList element is stored as a JSON string
 * produced by the AppNode converter, not as a nested object.
 */
public class SyncListConverter implements TypeConverter<AppSnapshot> {

    private final TypeConverter<AppNode> entryConverter = new AppEntryConverter();
    private final TypeConverter<Date> dateConverter = new DateConverter();

    private JSONObject toJsonObject(AppSnapshot list){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", list.id);
            jsonObject.put("UpdateTime", dateConverter.serialize(list.date));
            jsonObject.put("SyncMarker", list.name);
            JSONArray jsonArray = new JSONArray();
            for(AppNode entry : list.items){
                // Each element is the string that AppEntryConverter.serialize returns, which is
                // why fromJsonObject reads elements with getString.
                jsonArray.put(entryConverter.serialize(entry));
            }
            jsonObject.put("OrderedList", jsonArray);

        } catch (JSONException e) {
            //ignore
        }
        return jsonObject;
    }

    private AppSnapshot fromJsonObject(JSONObject jsonObject) throws JSONException {
        JSONArray jsonList = jsonObject.getJSONArray("OrderedList");
        List<AppNode> orderedList = new ArrayList<>();
        String id = jsonObject.getString("id");
        for(int i=0; i<jsonList.length(); i++){
            String s = jsonList.getString(i);
            // AppEntryConverter returns null for an entry with missing fields, so such an entry is
            // skipped here and the snapshot keeps its other entries.
            AppNode entry = entryConverter.deserialize(s);
            if(entry != null){
                orderedList.add(entry);
            }
        }
        // A non-numeric UpdateTime throws NumberFormatException from DateConverter, which is not
        // caught by deserialize.
        Date updateTime = dateConverter.deserialize(jsonObject.getString("UpdateTime"));
        String marker = jsonObject.getString("SyncMarker");
        return new AppSnapshot(id, orderedList, updateTime, marker);
    }

    @Override
    public String serialize(AppSnapshot object) {
        return toJsonObject(object).toString();
    }

    @Override
    public AppSnapshot deserialize(String serializedObject) {
        try {
            return fromJsonObject(new JSONObject(serializedObject));
        } catch (JSONException e) {
            return null;
        }
    }
}
