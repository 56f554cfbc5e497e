package e3;

import conversion.Converter;

/**
 * Converter for converting the object to
 * string before saving.
 */
public class ObjectConverter implements Converter<Object> {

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
