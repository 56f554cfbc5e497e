/*
 * Converts AppMeta marker data to and from JSON in three shapes: an id with a "marker" label, an
 * id with a "dismissStatus" boolean, or an id followed by flag keys valued 1 or 0. Deserialization
 * accepts an array of such objects or a single one and sorts each into the flags, labels or
 * dismiss-status map by which key it contains. Serialization picks one shape from the AppMeta:
 * dismiss status when there is no id and some states exist, the first label when there is no id
 * otherwise, and the group flags when an id is set. Flag keys carry an ".action." infix in JSON
 * that is removed on read and added back on write.
 */
package converters;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apiclient.TypeConverter;
import launcherutil.GdLogger;
import appinfo.AppMeta;

public class MarkerJsonConverter implements TypeConverter<AppMeta> {

    /**
     * Only the first label entry is written. With no labels, an empty object is written.
     */
    private JSONObject markersToJson(AppMeta markers){
    	GdLogger.logWarning(MarkerJsonConverter.class,"markersToJSON ");
        final JSONObject jsonObject = new JSONObject();
        Map<String, String> labels = markers.getLabels();
        if (labels == null || labels.isEmpty()) {
            return jsonObject;
        }
        Iterator<Map.Entry<String, String>> iterator = labels.entrySet().iterator();
        // Only this first entry is read; with a HashMap-backed map which entry comes first is not
        // fixed by insertion order.
        Map.Entry<String, String> entry = iterator.next();
        try {
            jsonObject.put("id", entry.getKey());
            jsonObject.put("marker", entry.getValue());
        }catch (JSONException e){
            //if something fails, we return empty json
        }
        return jsonObject;
    }

    private void populateMarkers(final JSONObject jsonObject, final Map<String, Boolean> flags, final Map<String, String> labels, final Map<String, Boolean> dismissStatus) throws JSONException{
        // The id is removed from the object before the flag loop below, so it is not itself stored
        // as a flag; this also changes the JSONObject the caller passed in.
        final String id = (String) jsonObject.remove("id");
        // The checks run in this order, so an object with both marker and dismissStatus keys is
        // stored only as a label.
        if(jsonObject.has("marker")){
            labels.put(id, jsonObject.getString("marker"));
        }
        else if(jsonObject.has("dismissStatus")){
            dismissStatus.put(id, jsonObject.getBoolean("dismissStatus"));
        }
        else {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()){
                final String key = iterator.next();
                // Any value that is not an integer reads as 0; only exactly 1 becomes true, so 2
                // or "yes" both give false.
                final int value = jsonObject.optInt(key, 0);
                final Boolean flag = value == 1;
                // Flags are keyed by their own names without the object's id, so equal keys from
                // different objects overwrite each other, the later one winning.
                flags.put(removeActionInfix(key), flag);
            }
        }
    }
    private JSONObject favDismissStatusToJson(AppMeta markers) {
        GdLogger.logWarning(MarkerJsonConverter.class,"favDismissStatusToJson ");
        final JSONObject jsonObject = new JSONObject();
        Map<String, Boolean> dismissStatus = markers.getStates();
        Iterator<Map.Entry<String, Boolean>> iterator = dismissStatus.entrySet().iterator();
        // Only the first state entry is written; serialize calls this only when the states map is
        // non-empty.
        Map.Entry<String, Boolean> entry = iterator.next();
        try {
            jsonObject.put("id", entry.getKey());
            String ID        = entry.getKey();
            GdLogger.logWarning(MarkerJsonConverter.class,"favDismissStatusToJson item.getKey(): "+ID);
            jsonObject.put("dismissStatus", entry.getValue());
            String dismissStatuss    = String.valueOf(entry.getValue());
            GdLogger.logWarning(MarkerJsonConverter.class,"favDismissStatusToJson item.getValue(): "+dismissStatuss);
        }catch (JSONException e){
            //if something fails, we return empty json
        }
        return jsonObject;
    }

    private String removeActionInfix(String markerKey) {
    	
        // Example: "com.app.action.open" becomes "com.app.open", the reverse of addActionInfix.
        return markerKey.replaceFirst(ACTION_INFIX,".");
    }

    /**
     * A single object yields an AppMeta with a null id; the id from the JSON only keys labels or
     * dismiss status.
     */
    private AppMeta parseMarkerObject(JSONObject jsonResponse){
        if(jsonResponse == null)
            return AppMeta.EMPTY;
        final Map<String, Boolean> flags = new HashMap<>();
        final Map<String, String> labels = new HashMap<>();
        final Map<String, Boolean> dismissStatus = new HashMap<>();
        try{
            populateMarkers(jsonResponse, flags, labels, dismissStatus);
        }
        catch (JSONException e){
            e.printStackTrace();
            //incorrect json, just abort parsing
        }
        // A JSON error partway through keeps whatever was already put into the maps.
        return new AppMeta(null, flags, labels, dismissStatus);
    }

    private AppMeta parseMarkerArray(JSONArray jsonResponse){
        if(jsonResponse == null)
            return AppMeta.EMPTY;
        final Map<String, Boolean> flags = new HashMap<>();
        final Map<String, String> labels = new HashMap<>();
        final Map<String, Boolean> dismissStatus = new HashMap<>();
        final int len = jsonResponse.length();

        // Each element is parsed in its own try, so a bad element is skipped and the loop goes on
        // to the next one.
        for(int i=0; i<len; i++){
            try{
                final JSONObject jsonObject = jsonResponse.getJSONObject(i);
                populateMarkers(jsonObject, flags, labels, dismissStatus);
            }
            catch (JSONException e){
                e.printStackTrace();
                //incorrect json, just abort parsing
            }
        }
        return new AppMeta(null, flags, labels, dismissStatus);
    }

    private JSONObject groupMarkersToJson(AppMeta groupMarkers){
        final JSONObject object = new JSONObject();

        try {

            // Only the id and flags are written for a group; its labels and states are left out.
            object.put("id", groupMarkers.getId());

            final Map<String, Boolean> flags = groupMarkers.getFlags();
            for(Map.Entry<String,Boolean> entry : flags.entrySet()){
                // Booleans become 1 or 0, matching what populateMarkers reads back as true or
                // false.
                object.put(addActionInfix(entry.getKey()), entry.getValue() ? 1 : 0);
            }
        }
        catch (JSONException e){
            //ignore
        }
        return object;
    }

    private String addActionInfix(String key) {

        // The infix replaces the last dot, so "a.b.c" becomes "a.b.action.c"; the key must contain
        // a dot, because lastIndexOf returns -1 otherwise and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        String finalkey = key.substring(0, key.lastIndexOf('.')) + ACTION_INFIX + key.substring(key.lastIndexOf('.') + 1);
        return finalkey;
    }

    private static final String ACTION_INFIX = ".action.";

    @Override
    public AppMeta deserialize(String serializedObject) {
        // The input is tried first as an array, then as a single object. Anything else yields
        // AppMeta.EMPTY.
        try{
            // Array parsing is tried first because new JSONArray fails fast on text starting with
            // "{", which then falls through to object parsing.
            return parseMarkerArray(new JSONArray(serializedObject));
        }
        catch (JSONException e){
            try {
                return parseMarkerObject(new JSONObject(serializedObject));
            } catch (JSONException ex) {
                return AppMeta.EMPTY;
            }
        }
    }

    @Override
    public String serialize(AppMeta markers) {
        JSONObject jsonObject;
        // The dismiss-status shape is chosen before the label shape, so an AppMeta with no id
        // holding both states and labels writes only its first state.
        if(markers.getId() == null && markers.getStates() != null && markers.getStates().size() > 0){
            jsonObject = favDismissStatusToJson(markers);
        } else {
            jsonObject = markers.getId() == null ? markersToJson(markers) : groupMarkersToJson(markers);
        }
        return jsonObject.toString();
    }
}
