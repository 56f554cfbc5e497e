package configstore;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Named values of the launcher's settings, held as one JSON document.
 */
public interface ConfigStore
{
    <V extends Serializable> HashMap<String, V> getMap(String name, Class<V> clazz);

    boolean putCollection(String name, @SuppressWarnings("rawtypes") Collection collection);

    String toJsonString();

    boolean getBoolean(String name, boolean defaultValue);

    float getFloat(String name, float defaultValue);

    int getInt(String name, int defaultValue);

    long getLong(String name, long defaultValue);

    String getString(String name, String defaultValue);

    <T extends Serializable> boolean putValue(String name, T value);

    <V extends Serializable> boolean putMap(String name, Map<String, V> values);

    HashSet<Integer> getIntSet(String name);

    boolean remove(String name);
}
