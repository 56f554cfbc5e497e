package logging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indents JSON for the log.
 */
public final class JsonFormatter {
    private static final int INDENT = 2;

    public static String formatObject(final JSONObject json) throws JSONException {
        return json.toString(INDENT);
    }

    public static String formatArray(final JSONArray json) throws JSONException {
        return json.toString(INDENT);
    }
}
