package e3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import h2.TypeConverter;
import model.AppEntry;

/**
 * Converts AppEntry trees. A group keeps its children under OrderedList as JSON objects, and each
 * child is parsed recursively through fromJsonObject.
 */
public class AppEntryConverter implements TypeConverter<AppEntry> {

    private AppEntry parseGroup(JSONObject jsonEntry) throws JSONException {
        String groupName = jsonEntry.getString("Name");
        List<AppEntry> orderedList = new ArrayList<>();
        if(jsonEntry.has("OrderedList")) {
            //Found nested folders - recursively parse
            JSONArray jsonEntryList = jsonEntry.getJSONArray("OrderedList");
            for (int i = 0; i < jsonEntryList.length(); i++) {
                JSONObject shortcutEntry = jsonEntryList.getJSONObject(i);
                orderedList.add(fromJsonObject(shortcutEntry));
            }
        }
        // A parsed group always has isSection false and no app id.
        return new AppEntry(AppEntry.EntryType.Group, groupName, Boolean.FALSE,null, orderedList);
    }

    private AppEntry parseApplication(JSONObject jsonEntry) throws JSONException {
        // ISASection is required, and any value other than 1 reads as false. IS_FAVORITE is
        // optional and defaults to false when absent.
        Boolean isASection = jsonEntry.getInt("ISASection") == 1;
        Boolean isFavorite = jsonEntry.optInt("IS_FAVORITE") == 1;
        String appId = jsonEntry.getString("App ID");
        return new AppEntry(AppEntry.EntryType.Application, null, isASection, appId, Collections.<AppEntry>emptyList(), isFavorite);
    }

    private JSONObject toJsonObject(AppEntry entry){
        final JSONObject object = new JSONObject();
        try {
            object.put("Type", entry.type.toString());
            object.put("Name", entry.name);
            object.put("App ID", entry.appId);
            object.put("ISASection", entry.isSection ? 1 : 0);
            object.put("IS_FAVORITE", entry.favorite ? 1 : 0);
            // Children are written only when there are some. An empty list writes no OrderedList
            // key, and that reads back as an empty group.
            if(entry.children.size() > 0){
                final JSONArray jsonArray = new JSONArray();
                for(AppEntry e : entry.children){
                    jsonArray.put(toJsonObject(e));
                }
                object.put("OrderedList", jsonArray);
            }
        }
        catch (JSONException e){
            // ignore
        }
        return object;
    }

    private AppEntry fromJsonObject(JSONObject jsonEntry) throws JSONException {
        final String rawEntryType = jsonEntry.getString("Type");
        // An unknown Type makes valueOf throw IllegalArgumentException, which is not a
        // JSONException. Any type other than Group is parsed as an application.
        final AppEntry.EntryType entryType = AppEntry.EntryType.valueOf(rawEntryType);
        AppEntry entry;
        if(entryType == AppEntry.EntryType.Group){
            entry = parseGroup(jsonEntry);
        }
        else{
            entry = parseApplication(jsonEntry);
        }
        return entry;
    }

    @Override
    public String serialize(AppEntry object) {
        return toJsonObject(object).toString();
    }

    @Override
    public AppEntry deserialize(String serializedObject) {
        try {
            return fromJsonObject(new JSONObject(serializedObject));
        } catch (JSONException e) {
            return null;
        }
    }
}
