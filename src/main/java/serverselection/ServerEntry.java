/*
 * Holds one server's URL and priority, together with a lastUsed time that the selector sets when
 * the server is reported failing. Only url and priority go to and from JSON and take part in
 * equality. A copy read back from JSON therefore equals the live entry but carries no lastUsed.
 */
package serverselection;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerEntry {

    private final String url;
    private final int priority;
    /**
     * Zero means never marked, and the selector treats that as available.
     */
    private long lastUsed;

    ServerEntry(String url, int priority) {
        this.url = url;
        this.priority = priority;
    }

    public static ServerEntry fromJson(final JSONObject json) {
        // Missing fields fall back to org.json's opt defaults instead of throwing.
        return new ServerEntry(json.optString("url"), json.optInt("priority"));
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", getUrl());
            json.put("priority", getPriority());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null || !(obj instanceof ServerEntry)) {
            return false;
        }
        ServerEntry entry = (ServerEntry)obj;
        return entry.getUrl().equals(this.getUrl()) && entry.getPriority() == this.getPriority();
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, priority);
    }

    int getPriority() {
        return priority;
    }

    void setLastUsed(final long lastUsed) {
        this.lastUsed = lastUsed;
    }

    long getLastUsed() {
        return lastUsed;
    }
}
