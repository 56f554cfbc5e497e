package com.solmetro.gd.support;

import com.solmetro.gd.analytics.AnalyticsLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A JSON settings file shipped in the application's assets, such as settings.json. A missing or
 * unreadable file reads as empty.
 */
public final class SettingsFile {

    private final JSONObject settings;

    public SettingsFile(String name) {
        settings = read(name);
    }

    private static JSONObject read(String name) {
        try (InputStream in = SettingsFile.class.getClassLoader().getResourceAsStream("assets/" + name)) {
            if (in == null) {
                return new JSONObject();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            AnalyticsLogger.logWarning(SettingsFile.class, "Unable to read " + name + ": " + e.getMessage());
            return new JSONObject();
        }
    }

    public String getApplicationId() {
        return settings.optString("GDApplicationID", null);
    }

    /**
     * Null when the file does not set it.
     */
    public Boolean getPersonaEnabled() {
        return settings.has("PersonaEnabled") ? settings.optBoolean("PersonaEnabled") : null;
    }
}
