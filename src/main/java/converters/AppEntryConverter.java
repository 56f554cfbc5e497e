/*
 * Converts a tree of AppNode entries to and from JSON. Serialization walks the tree depth-first,
 * writing each node's fields and nesting its children under OrderedList. Deserialization reads the
 * Type field of each object to decide between a group, whose OrderedList children are parsed by
 * recursing through fromJsonObject, and a leaf application. Groups keep only their name and
 * children, and applications keep only their App ID and two 0/1 flags, so a round trip drops the
 * fields the other kind carries.
 */
package converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apiclient.TypeConverter;
import appinfo.AppNode;

/**
 * Converts AppNode trees. A group keeps its children under OrderedList as JSON objects, and each
 * child is parsed recursively through fromJsonObject.
 */
public class AppEntryConverter implements TypeConverter<AppNode> {

    /**
     * A group needs a Name, and getString throws JSONException if it is missing, which makes
     * deserialize return null for the whole tree.
     */
    private AppNode parseGroup(JSONObject jsonEntry) throws JSONException {
        String groupName = jsonEntry.getString("Name");
        List<AppNode> orderedList = new ArrayList<>();
        // OrderedList is optional because toJsonObject omits it for nodes with no children; absent
        // means an empty group.
        if(jsonEntry.has("OrderedList")) {
            //Found nested folders - recursively parse
            JSONArray jsonEntryList = jsonEntry.getJSONArray("OrderedList");
            for (int i = 0; i < jsonEntryList.length(); i++) {
                JSONObject shortcutEntry = jsonEntryList.getJSONObject(i);
                orderedList.add(fromJsonObject(shortcutEntry));
            }
        }
        // A group is always built with FALSE as its section flag and a null key, whatever the JSON
        // holds for them.
        return new AppNode(AppNode.NodeType.Group, groupName, Boolean.FALSE,null, orderedList);
    }

    private AppNode parseApplication(JSONObject jsonEntry) throws JSONException {
        // ISASection is required, and a missing or non-integer value throws; IS_FAVORITE defaults
        // to 0 via optInt, so a missing value means not a favorite.
        Boolean isASection = jsonEntry.getInt("ISASection") == 1;
        Boolean isFavorite = jsonEntry.optInt("IS_FAVORITE") == 1;
        String appId = jsonEntry.getString("App ID");
        return new AppNode(AppNode.NodeType.Application, null, isASection, appId, Collections.<AppNode>emptyList(), isFavorite);
    }

    private JSONObject toJsonObject(AppNode entry){
        final JSONObject object = new JSONObject();
        try {
            object.put("Type", entry.type.toString());
            object.put("Name", entry.name);
            object.put("App ID", entry.key);
            // These two flags are written from the node's enabled and selected fields as 1 or 0,
            // the form parseApplication reads back.
            object.put("ISASection", entry.enabled ? 1 : 0);
            object.put("IS_FAVORITE", entry.selected ? 1 : 0);
            if(entry.children.size() > 0){
                final JSONArray jsonArray = new JSONArray();
                for(AppNode e : entry.children){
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

    private AppNode fromJsonObject(JSONObject jsonEntry) throws JSONException {
        final String rawEntryType = jsonEntry.getString("Type");
        // A Type string that is not a NodeType constant makes valueOf throw
        // IllegalArgumentException, which deserialize does not catch.
        final AppNode.NodeType entryType = AppNode.NodeType.valueOf(rawEntryType);
        AppNode entry;
        if(entryType == AppNode.NodeType.Group){
            entry = parseGroup(jsonEntry);
        }
        else{
            entry = parseApplication(jsonEntry);
        }
        return entry;
    }

    @Override
    public String serialize(AppNode object) {
        return toJsonObject(object).toString();
    }

    @Override
    public AppNode deserialize(String serializedObject) {
        try {
            return fromJsonObject(new JSONObject(serializedObject));
        } catch (JSONException e) {
            // Any missing required field anywhere in the tree discards the whole result, not just
            // that node.
            return null;
        }
    }
}
