/*
 * Stores a Date as its epoch milliseconds in decimal text and parses that back; non-numeric text
 * makes Long.parseLong throw NumberFormatException.
 */
package converters;

import java.util.Date;

import apiclient.TypeConverter;

public class DateConverter implements TypeConverter<Date> {

    @Override
    public Date deserialize(String serializedObject) {
        return new Date(Long.parseLong(serializedObject));
    }

    @Override
    public String serialize(Date object) {
        return Long.toString(object.getTime());
    }
}
