/*
 * Converts message bodies between strings and typed values, and keeps a process-wide registry of
 * converters keyed first by target class and then by content type. The nested registry fills
 * itself when it is first loaded. It adds pass-through String, JSONObject and JSONArray converters
 * for JSON, then the model converters, and then converters for unknown content. Lookups go through
 * getConverter, which needs an exact match on both keys. A class can hold one converter per
 * content type, as String does for JSON and UNKNOWN.
 */
package apiclient;

import sender.SenderInfo;

import converters.IconCustomizationConverter;
import converters.AppEntryConverter;
import converters.SenderInfoConverter;
import converters.DateConverter;
import converters.ObjectConverter;
import converters.IconListConverter;
import converters.AppInfoConverter;
import converters.MarkerJsonConverter;
import converters.ErrorResponseConverter;
import converters.SyncListConverter;
import converters.WebAppConverter;
import converters.WebAppsResponseConverter;

import appinfo.AppInfoList;
import appinfo.AppInfo2;
import appinfo.AppSnapshot;
import appinfo.AppNode;
import appinfo.AppMeta;
import appinfo.NumberedName;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webapps.WebAppIcon;
import webapps.WebApp;
import webapps.WebAppsResponse;

/* Converts between a type and its string body */
public interface TypeConverter<T> {
    T deserialize(final String body);

    String serialize(final T body);

    class ConverterRegistry {

        /**
         * The outer key is the exact target class and the inner key is the content type. Both
         * levels are ConcurrentHashMap instances.
         */
        private static final Map<Class, Map<ContentType, TypeConverter>> converters = new ConcurrentHashMap<>();

        //Static init block; executed when class is loaded firstime
        static {
            registerJsonConverters();
        }

        //Register json converters
        private static void registerJsonConverters() {
            // Identity converter: the body string passes through unchanged in both directions.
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
                    // On malformed JSON the stack trace is printed and deserialize returns null
                    // instead of throwing, so a bad body shows up to callers as a null value.
                    try {
                        return new JSONObject(body);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public String serialize(final JSONObject body) {
                    return body.toString();
                }
            };
            final TypeConverter<JSONArray> jsonArrayBodyConverter = new TypeConverter<JSONArray>() {
                @Override
                public JSONArray deserialize(final String body) {
                    // Returns null when parsing fails, the same way the JSONObject converter does.
                    try {
                        return new JSONArray(body);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public String serialize(final JSONArray body) {
                    return body.toString();
                }
            };
            register(String.class, ContentType.JSON, stringBodyConverter);
            register(JSONObject.class, ContentType.JSON, jsonBodyConverter);
            register(JSONArray.class, ContentType.JSON, jsonArrayBodyConverter);
            // The model converters are registered after the JSON basics, still within the static
            // initializer.
            registerModelConverters();
        }

        /**
         * Creates the inner map the first time a class is registered, then stores the converter
         * under the content type. A later registration for the same class and content type
         * replaces the earlier converter.
         */
        private static void register(final Class<?> clazz, final ContentType mimeType, final TypeConverter converter) {
            if (!converters.containsKey(clazz)) {
                converters.put(clazz, new ConcurrentHashMap<ContentType, TypeConverter>());
            }
            converters.get(clazz).put(mimeType, converter);
        }

        private static void registerModelConverters() {
            register(AppMeta.class, ContentType.JSON, new MarkerJsonConverter());
            // Keys are the target classes, not the converters' own names: AppInfo2 uses
            // AppInfoConverter and AppSnapshot uses SyncListConverter.
            register(AppInfo2.class, ContentType.JSON, new AppInfoConverter());
            register(AppInfoList.class, ContentType.JSON, new IconCustomizationConverter());
            register(AppNode.class, ContentType.JSON, new AppEntryConverter());
            register(Date.class, ContentType.JSON, new DateConverter());
            register(AppSnapshot.class, ContentType.JSON, new SyncListConverter());
            register(NumberedName.class, ContentType.JSON, new ErrorResponseConverter());
            // Keyed by the array class, so a lookup must pass WebAppIcon[].class, not
            // WebAppIcon.class.
            register(WebAppIcon[].class, ContentType.JSON, new IconListConverter());
            register(WebApp.class, ContentType.JSON, new WebAppConverter());
            register(SenderInfo.class, ContentType.JSON, new SenderInfoConverter());
            register(WebAppsResponse.class, ContentType.JSON, new WebAppsResponseConverter());
            // For UNKNOWN content only String and Object have converters, so looking up any other
            // class with UNKNOWN returns null.
            register(String.class, ContentType.UNKNOWN, new ObjectConverter());
            register(Object.class, ContentType.UNKNOWN, new ObjectConverter());
        }

        /**
         * Returns null when the class was never registered or has no converter for that content
         * type. There is no fallback to a superclass, to Object or to another content type. For
         * example, AppMeta with UNKNOWN finds the AppMeta map but no UNKNOWN entry, so the result
         * is null.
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
