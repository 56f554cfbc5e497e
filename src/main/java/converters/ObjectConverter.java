package converters;

import apiclient.TypeConverter;

/**
 * Converter for converting the object to
 * string before saving.
 */
public class ObjectConverter implements TypeConverter<Object> {

    @Override
    public Object deserialize(String serializedObject) {
        return serializedObject;
    }

    @Override
    public String serialize(Object object) {
        // Null becomes "". deserialize returns the string unchanged, so a round trip yields a
        // String, not the original type.
        return object==null? "" : object.toString();
    }
}
