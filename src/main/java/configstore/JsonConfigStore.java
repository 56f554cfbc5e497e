/*
 * Keeps configuration values in one in-memory JSONObject and implements ConfigStore on top of it.
 * Scalar getters use the JSONObject opt methods with the caller's default. getMap reads a nested
 * object and converts each value to the requested class, using a converter looked up by class in a
 * static table. Writers put values, collections and maps straight into the object and report JSON
 * errors as false. Every public method that touches json is synchronized, and loadJson falls back
 * to an empty object on null or unparsable input.
 */
package configstore;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import serverselection.CachedSelection;

/**
 * Stores values as JSON.
 * 
 */
public class JsonConfigStore implements ConfigStore
{
    /**
     * Root object holding every stored value; loadJson replaces it as a whole.
     */
    private JSONObject json;

    /**
     * Turns one raw JSON value into the type a getMap caller asked for, or returns null when it
     * can't.
     */
    private interface ValueConverter<T extends Serializable>
    {
        T convert(Object value);
    }

    private static class BooleanConverter implements ValueConverter<Boolean>
    {
        @Override
        public Boolean convert(Object value)
        {
            // Accepts real booleans and the strings true or false in any case; anything else,
            // including the number 1, gives null.
            if (value instanceof Boolean)
            {
                return (Boolean) value;
            }
            else if (value instanceof String)
            {
                final String stringValue = (String) value;
                if ("true".equalsIgnoreCase(stringValue))
                {
                    return true;
                }
                else if ("false".equalsIgnoreCase(stringValue))
                {
                    return false;
                }
            }

            return null;
        }
    }

    private static class IntegerConverter implements ValueConverter<Integer>
    {
        @Override
        public Integer convert(Object value)
        {
            if (value instanceof Integer)
            {
                return (Integer) value;
            }
            // Other numbers are truncated by intValue, so 3.9 gives 3, and strings are parsed as
            // doubles first, so "3.9" also gives 3. A Long too big for int wraps under intValue,
            // while the cast of a parsed string clamps to the int range.
            if (value instanceof Number)
            {
                return ((Number) value).intValue();
            }
            if (value instanceof String)
            {
                try
                {
                    return (int) Double.parseDouble((String) value);
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            }

            return null;
        }
    }

    private static class LongConverter implements ValueConverter<Long>
    {
        @Override
        public Long convert(Object value)
        {
            if (value instanceof Long)
            {
                return (Long) value;
            }
            // Same rules as IntegerConverter at long width. String input goes through a double, so
            // "9007199254740993" becomes 9007199254740992 before the cast.
            if (value instanceof Number)
            {
                return ((Number) value).longValue();
            }
            if (value instanceof String)
            {
                try
                {
                    return (long) Double.parseDouble((String) value);
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            }

            return null;
        }
    }

    private static class DoubleConverter implements ValueConverter<Double>
    {
        @Override
        public Double convert(Object value)
        {
            if (value instanceof Double)
            {
                return (Double) value;
            }
            if (value instanceof Number)
            {
                return ((Number) value).doubleValue();
            }
            if (value instanceof String)
            {
                try
                {
                    // Double.valueOf also accepts strings such as "NaN" and "Infinity".
                    return Double.valueOf((String) value);
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            }

            return null;
        }
    }

    private static class StringConverter implements ValueConverter<String>
    {
        @Override
        public String convert(Object value)
        {
            // A JSON null arrives as JSONObject.NULL, which is not null, so it becomes the text
            // "null". The number 42 becomes "42".
            if (value instanceof String)
            {
                return (String) value;
            }
            else if (value != null)
            {
                return String.valueOf(value);
            }
            return null;
        }
    }

    /**
     * Only string values are passed to CachedSelection.fromJson. Any other JSON type gives null.
     */
    private static class TypedKeyConverter implements ValueConverter<CachedSelection>
    {
        @Override
        public CachedSelection convert(Object value)
        {
            if (value instanceof String)
            {
                return CachedSelection.fromJson((String) value);
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Converter table used by getMap. The static block fills it once, and it only has entries for
     * the six classes registered there.
     */
    private static Map<Class<?>, ValueConverter<?>> converters = new HashMap<Class<?>, ValueConverter<?>>();

    static
    {
        converters.put(Boolean.class, new BooleanConverter());
        converters.put(Integer.class, new IntegerConverter());
        converters.put(Long.class, new LongConverter());
        converters.put(Double.class, new DoubleConverter());
        converters.put(String.class, new StringConverter());

        converters.put(CachedSelection.class, new TypedKeyConverter());
    }

    private static <V extends Serializable> HashMap<String, V> toMap(
            JSONObject json, ValueConverter<V> converter)
    {
        final HashMap<String, V> map = new HashMap<String, V>();
        // Every key of the nested object is kept, even when conversion fails, so a value of the
        // wrong type shows up in the map as null rather than being left out.
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            map.put(key, converter.convert(json.opt(key)));
        }
        return map;
    }

    public static String optStringOrNull(JSONObject json, String key,
            String defaultValue)
    {
        // An explicit JSON null returns null instead of the default, so keys cleared by remove
        // read back as null. A missing key returns defaultValue, and other types are turned into
        // text by optString.
        if (json.has(key) && json.isNull(key))
        {
            return null;
        }

        return json.optString(key, defaultValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <V extends Serializable> HashMap<String, V> getMap(
            String name, Class<V> clazz)
    {
        try
        {
            // getJSONObject throws when name is absent or does not hold an object, so both cases
            // return null rather than an empty map.
            return toMap(json.getJSONObject(name),
                    (ValueConverter<V>) converters.get(clazz));
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    private static <V extends Serializable> JSONObject mapToJson(
            Map<String, V> map)
    {
        final JSONObject json = new JSONObject();
        try
        {
            for (Map.Entry<String, V> entry : map.entrySet())
            {
                // put throws on non-finite doubles such as NaN; that stops the loop and the caller
                // gets null.
                json.put(entry.getKey(), entry.getValue());
            }
        }
        catch (JSONException e)
        {
            // Give up at the first value JSON can't hold.
            return null;
        }
        return json;
    }

    @Override
    public synchronized boolean putCollection(String name,
            @SuppressWarnings("rawtypes") Collection collection)
    {
        try
        {
            // The elements are copied into a new JSONArray, so later changes to the collection are
            // not stored.
            json.put(name, new JSONArray(collection));
            return true;
        }
        catch (JSONException e)
        {
            return false;
        }
    }

    @Override
    public synchronized String toJsonString()
    {
        return json.toString();
    }

    @Override
    public synchronized boolean getBoolean(String name, boolean defaultValue)
    {
        return json.optBoolean(name, defaultValue);
    }

    @Override
    public synchronized float getFloat(String name, float defaultValue)
    {
        // The value is stored as a double and narrowed to float, so any precision beyond float is
        // lost.
        return (float) json.optDouble(name, defaultValue);
    }

    @Override
    public synchronized int getInt(String name, int defaultValue)
    {
        return json.optInt(name, defaultValue);
    }

    @Override
    public synchronized long getLong(String name, long defaultValue)
    {
        return json.optLong(name, defaultValue);
    }

    @Override
    public synchronized String getString(String name, String defaultValue)
    {
        return optStringOrNull(json, name, defaultValue);
    }

    @Override
    public synchronized <T extends Serializable> boolean putValue(String name, T value)
    {
        try
        {
            json.put(name, value);
        }
        catch (JSONException e)
        {
            return false;
        }
        return true;
    }

    @Override
    public synchronized <V extends Serializable> boolean putMap(String name,
            Map<String, V> values)
    {
        try
        {
            final JSONObject mapped = mapToJson(values);
            if (mapped == null)
            {
                return false;
            }
            json.put(name, mapped);
            return true;
        }
        catch (JSONException e)
        {
            return false;
        }
    }

    public JsonConfigStore()
    {
        json = new JSONObject();
    }

    public JsonConfigStore(String jsonString)
    {
        loadJson(jsonString);
    }

    protected synchronized void loadJson(String value)
    {
        if (value == null)
        {
            json = new JSONObject();
            return;
        }

        try
        {
            // Parse errors leave the store empty, so unreadable saved text loses every earlier
            // value without any error.
            json = new JSONObject(value);
        }
        catch (JSONException e)
        {
            json = new JSONObject();
        }
    }

    @Override
    public synchronized HashSet<Integer> getIntSet(String name)
    {
        try
        {
            JSONArray array = json.getJSONArray(name);
            // getInt throws on an element that is neither a number nor a numeric string, which
            // drops the whole set and returns null. Duplicate numbers collapse into one entry.
            HashSet<Integer> retval = new HashSet<Integer>(array.length());
            for (int i = 0; i < array.length(); ++i)
            {
                retval.add(array.getInt(i));
            }
            return retval;
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    @Override
    public synchronized boolean remove(String name)
    {
        try
        {
            // The key is kept with JSONObject.NULL rather than deleted. It still appears as null
            // in toJsonString output, and getString returns null for it instead of the default.
            json.put(name, JSONObject.NULL);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
