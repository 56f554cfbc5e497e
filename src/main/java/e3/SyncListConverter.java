package e3;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import h2.TypeConverter;
import model.AppEntry;
import model.SyncList;

/**
 * Converts a SyncList to and from JSON. Each OrderedList element is stored as a JSON string
 * produced by the AppEntry converter, not as a nested object.
 */
public class SyncListConverter implements TypeConverter<SyncList> {

    private final TypeConverter<AppEntry> entryConverter = new AppEntryConverter();
    private final TypeConverter<Date> dateConverter = new DateConverter();

    private JSONObject toJsonObject(SyncList list){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", list.id);
            // UpdateTime holds the date converter's string form, and the read side parses it back
            // with the same converter.
            jsonObject.put("UpdateTime", dateConverter.serialize(list.updateTime));
            jsonObject.put("SyncMarker", list.syncMarker);
            JSONArray jsonArray = new JSONArray();
            for(AppEntry entry : list.orderedList){
                jsonArray.put(entryConverter.serialize(entry));
            }
            jsonObject.put("OrderedList", jsonArray);

        } catch (JSONException e) {
            //ignore
        }
        return jsonObject;
    }

    /**
     * Missing OrderedList, id, UpdateTime or SyncMarker throws JSONException. Entries that fail to
     * deserialize come back null and are dropped, so the list can be shorter than what was stored.
     */
    private SyncList fromJsonObject(JSONObject jsonObject) throws JSONException {
        JSONArray jsonList = jsonObject.getJSONArray("OrderedList");
        List<AppEntry> orderedList = new ArrayList<>();
        String id = jsonObject.getString("id");
        for(int i=0; i<jsonList.length(); i++){
            // Elements must be strings, matching how toJsonObject writes them.
            String s = jsonList.getString(i);
            AppEntry entry = entryConverter.deserialize(s);
            if(entry != null){
                orderedList.add(entry);
            }
        }
        Date updateTime = dateConverter.deserialize(jsonObject.getString("UpdateTime"));
        String marker = jsonObject.getString("SyncMarker");
        return new SyncList(id, orderedList, updateTime, marker);
    }

    @Override
    public String serialize(SyncList object) {
        return toJsonObject(object).toString();
    }

    @Override
    public SyncList deserialize(String serializedObject) {
        try {
            return fromJsonObject(new JSONObject(serializedObject));
        } catch (JSONException e) {
            return null;
        }
    }
}
