/*
 * Pairs a chosen server with the time it was stored, and converts both to and from one flat JSON
 * object where the server's url and priority sit beside a timestamp field. A selection counts as
 * expired once 24 whole hours have passed since that time.
 */
package serverselection;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedSelection implements Serializable {
    private ServerEntry server;
    private long timestamp;

    CachedSelection(ServerEntry server, long timestamp) {
        this.server = server;
        this.timestamp = timestamp;
    }

    public static CachedSelection fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing timestamp becomes 0, so a selection read without one is expired at once.
            return new CachedSelection(ServerEntry.fromJson(jsonObject), jsonObject.optLong("timestamp", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    public String toJson() {
        final JSONObject serverJson = getServer().toJson();
        try {
            serverJson.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return serverJson.toString();
    }

    boolean isExpired() {
        // toHours truncates, so an age of 23h59m gives 23 and is still valid.
        return TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - timestamp) >= 24;
    }

    ServerEntry getServer() {
        return server;
    }
}
