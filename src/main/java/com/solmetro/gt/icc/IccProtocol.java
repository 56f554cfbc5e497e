package com.solmetro.gt.icc;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.utils.IccAppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rules of the ICC protocol shared by the sending and receiving side.
 */
public final class IccProtocol {
    /** Meta-data key under which an app's ICC service declares its ICC version. */
    static final String ICC_VERSION_META_DATA = "ICCVersion";

    /**
     * Reads the ICC version an app's ICC service declares in its meta-data; a service declaring
     * none, or one not known here, speaks V2.
     */
    public static IccVersion getIccVersion(Bundle metaData) {
        IccVersion version = null;
        if (metaData != null) {
            Object value = metaData.get(ICC_VERSION_META_DATA);
            if (value != null) {
                version = IccVersion.fromString(value.toString());
            }
        }
        return version != null ? version : IccVersion.V2;
    }

    /**
     * A version is valid when it is one this side knows; NEXT_VERSION, a peer newer than any known
     * here, and a missing version are not.
     */
    public static boolean isValidIccProtocolVersion(IccVersion version) {
        return version != null && version != IccVersion.NEXT_VERSION;
    }

    /**
     * V1 peers take ICC messages through an activity; from V2 on they take them through a
     * service.
     */
    public static boolean doesIccVersionSupportServices(IccVersion version) {
        return isValidIccProtocolVersion(version) && version.compareTo(IccVersion.V2) >= 0;
    }

    /** Scheme of ICC message URLs. */
    static final String ICC_URL_SCHEME = "gdicc";
    /** Action of the intents that carry ICC messages. */
    static final String ICC_ACTION = "com.solmetro.gd.intent.action.ACTION_ICC_COMMAND";
    /** Key under which a byte array value is encoded as Base64 in the message parameters. */
    private static final String BYTES_KEY = "$bytes";

    /**
     * An ICC message as a URL: the command as host, and the message id, version, destination and
     * parameters as query. Parameters keep their types (Boolean, Integer, Long, String, byte[],
     * nested maps and lists) through a JSON encoding.
     */
    public static String constructIccURL(String destination, String messageId, IccCommand command,
                                         IccVersion version, Map<String, Object> params) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(ICC_URL_SCHEME)
                .authority(command.toStr())
                .appendQueryParameter("id", messageId)
                .appendQueryParameter("version", String.valueOf(version))
                .appendQueryParameter("destination", destination);
        if (params != null) {
            builder.appendQueryParameter("params", encodeMap(params).toString());
        }
        return builder.build().toString();
    }

    /**
     * An empty ICC intent; the caller sets the URL, the target and the extras.
     */
    public static Intent constructIntent() {
        return new Intent(ICC_ACTION);
    }

    /**
     * The command of an ICC URL, or null when the URL is not an ICC message.
     */
    public static IccCommand getIntentICCCommandType(Uri uri) {
        if (uri == null || !ICC_URL_SCHEME.equals(uri.getScheme()) || uri.getAuthority() == null) {
            return null;
        }
        try {
            return IccCommand.valueOf(uri.getAuthority());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The parameters of a received ICC intent. When the receiving component is given, an intent
     * addressed to another class (EXTRA_BCC) is refused. Null when the intent is not a valid ICC
     * message.
     */
    public static IccSideChannelEvent onReceivedIntent(Intent intent, ComponentName receiver) {
        Uri uri = intent.getData();
        if (getIntentICCCommandType(uri) == null) {
            return null;
        }
        if (receiver != null && !receiver.getClassName().equals(intent.getStringExtra(Intent.EXTRA_BCC))) {
            return null;
        }
        Map<String, Object> annotations = new HashMap<String, Object>();
        String params = uri.getQueryParameter("params");
        if (params != null) {
            try {
                annotations = decodeMap(new JSONObject(params));
            } catch (JSONException e) {
                return null;
            }
        }
        return new IccSideChannelEvent(annotations);
    }

    /**
     * From V2_5 the sender proves its identity to the receiving service.
     */
    public static boolean shouldEnforceIccIdentity(IccVersion version) {
        return isValidIccProtocolVersion(version) && version.compareTo(IccVersion.V2_5) >= 0;
    }

    /**
     * The screen a message that brings this app to the front asks for: the one the sender named
     * under "screen" in the annotations, whatever the command; null when it named none.
     */
    public static String getScreenToDisplayForFrontRequest(IccCommand command, Map<String, Object> annotations) {
        Object screen = annotations != null ? annotations.get("screen") : null;
        return screen instanceof String ? (String) screen : null;
    }

    /**
     * A PendingIntent made by this app for the receiving app: the receiver learns the sender from
     * its creator package, which the sender cannot forge.
     */
    public static PendingIntent createIccIdentityItem(IccAppInfo iccApp) {
        Intent identity = new Intent(ICC_ACTION).setPackage(iccApp.getPackageName());
        return PendingIntent.getBroadcast(GTBaseContext.getInstance().getApplicationContext(), 0, identity,
                PendingIntent.FLAG_IMMUTABLE);
    }

    private static JSONObject encodeMap(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                json.put(entry.getKey(), encodeValue(entry.getValue()));
            } catch (JSONException e) {
                // A value JSON cannot hold (NaN, infinity) is left out.
            }
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static Object encodeValue(Object value) throws JSONException {
        if (value instanceof byte[]) {
            return new JSONObject().put(BYTES_KEY, Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
        } else if (value instanceof Map) {
            return encodeMap((Map<String, Object>) value);
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<Object>) value) {
                array.put(encodeValue(item));
            }
            return array;
        } else if (value == null) {
            return JSONObject.NULL;
        }
        return value;
    }

    private static Map<String, Object> decodeMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, decodeValue(json.get(key)));
        }
        return map;
    }

    private static Object decodeValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.length() == 1 && object.has(BYTES_KEY)) {
                try {
                    return Base64.decode(object.getString(BYTES_KEY), Base64.NO_WRAP);
                } catch (IllegalArgumentException e) {
                    throw new JSONException("Invalid Base64 value");
                }
            }
            return decodeMap(object);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(decodeValue(array.get(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
