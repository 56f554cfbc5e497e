package h2;

import config.ConfigItem;

import converters.AppBadgeConverter;
import converters.AppSummaryConverter;
import converters.ConfigConverter;
import converters.DateConverter;
import converters.FallbackConverter;
import e3.IconListConverter;
import e3.ImageConverter;
import e3.MarkerJsonConverter;
import converters.ResponseModelConverter;
import e3.SyncListConverter;
import e3.WebAppConverter;
import converters.WebAppListConverter;

import e4.ContentType;

import models.AppBadge;
import f3.AppInfo2;
import models.AppSettings;
import models.AppSummary;
import models.Marker;
import models.ResponseModel;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webapps.Icon;
import webapps.WebApp;
import l2.WebAppsResponse;

/* Converts between a type and its string body */
public interface TypeConverter<T> {
    T deserialize(final String body);

    String serialize(final T body);

    /**
     * Two-level lookup: exact class, then MIME type. Filled once when the class loads.
     */
    class ConverterRegistry {

        private static final Map<Class, Map<ContentType, TypeConverter>> converters = new ConcurrentHashMap<>();

        //Static init block; executed when class is loaded firstime
        static {
            // Runs once, on first use of the registry, so every converter is present before any
            // getConverter call.
            registerJsonConverters();
        }

        //Register json converters
        private static void registerJsonConverters() {
            final TypeConverter<String> stringBodyConverter = new TypeConverter<String>() {
                @Override
                public String deserialize(final String body) {
                    return body;
                }

                @Override
                public String serialize(final String body) {
                    return body;
                }
            };
            final TypeConverter<JSONObject> jsonBodyConverter = new TypeConverter<JSONObject>() {
                @Override
                public JSONObject deserialize(final String body) {
                    try {
                        return new JSONObject(body);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                    return new JSONObject();
                }

                @Override
                public String serialize(final JSONObject body) {
                    return body.toString();
                }
            };
            final TypeConverter<JSONArray> jsonArrayBodyConverter = new TypeConverter<JSONArray>() {
                @Override
                public JSONArray deserialize(final String body) {
                    try {
                        return new JSONArray(body);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                    return new JSONArray();
                }

                @Override
                public String serialize(final JSONArray body) {
                    return body.toString();
                }
            };
            register(String.class, ContentType.JSON, stringBodyConverter);
            register(JSONObject.class, ContentType.JSON, jsonBodyConverter);
            register(JSONArray.class, ContentType.JSON, jsonArrayBodyConverter);
            // Model converters are registered after the plain JSON ones. A later registration for
            // the same class and MIME type replaces the earlier one.
            registerModelConverters();
        }

        /**
         * Creates the per-class map on first registration of that class.
         */
        private static void register(final Class<?> clazz, final ContentType mimeType, final TypeConverter converter) {
            if (!converters.containsKey(clazz)) {
                converters.put(clazz, new ConcurrentHashMap<ContentType, TypeConverter>());
            }
            converters.get(clazz).put(mimeType, converter);
        }

        private static void registerModelConverters() {
            register(Marker.class, ContentType.JSON, new MarkerJsonConverter());
            // Keys are the target classes, not the converters' own names: AppInfo2 uses
            // ImageConverter and AppSettings uses SyncListConverter.
            register(AppInfo2.class, ContentType.JSON, new ImageConverter());
            register(AppBadge.class, ContentType.JSON, new AppBadgeConverter());
            register(AppSummary.class, ContentType.JSON, new AppSummaryConverter());
            register(Date.class, ContentType.JSON, new DateConverter());
            register(AppSettings.class, ContentType.JSON, new SyncListConverter());
            register(ResponseModel.class, ContentType.JSON, new ResponseModelConverter());
            register(Icon[].class, ContentType.JSON, new IconListConverter());
            register(WebApp.class, ContentType.JSON, new WebAppConverter());
            register(ConfigItem.class, ContentType.JSON, new ConfigConverter());
            register(WebAppsResponse.class, ContentType.JSON, new WebAppListConverter());
            // String has both a JSON and an UNKNOWN converter; Object gets only UNKNOWN.
            register(String.class, ContentType.UNKNOWN, new FallbackConverter());
            register(Object.class, ContentType.UNKNOWN, new FallbackConverter());
        }

        /**
         * Matches the exact class and MIME type only. There is no fallback to a superclass or to
         * UNKNOWN; a miss returns null.
         */
        public static TypeConverter getConverter(final Class<?> clazz, final ContentType mimeType) {
            final Map<ContentType, TypeConverter> mimeTypes = converters.get(clazz);
            if (mimeTypes == null) {
                return null;
            }
            return mimeTypes.get(mimeType);
        }
    }
}
