/*
 * Wraps a payload with its ContentType and turns it to and from text through converters looked up
 * by class and content type. prettyPrint formats JSON text for logs and otherwise falls back to
 * toString, which itself calls serialize and can therefore throw when no converter is registered.
 */
package apiclient;

import launcherutil.GdLogger;
import logging.JsonFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Pairs a payload with its content type. Serialization goes through TypeConverter.ConverterRegistry lookups
 * keyed by class and content type.
 */
public class MessageBody {
    private final ContentType contentType;
    private final Object body;
    /**
     * Captured at construction, so body must be non-null; serialize looks up its converter by this
     * runtime class.
     */
    private final Class<?> bodyClass;

    public MessageBody(final ContentType contentType, final Object body) {
        this.contentType = contentType;
        this.body = body;
        this.bodyClass = body.getClass();
    }

    public String prettyPrint() {
        final String asStr = body.toString();

        if (asStr == null) {
            return "Body == NULL";
        }

        // Only the first JSON value is parsed; a scalar or any value that is neither an object nor
        // an array falls through to toString().
        try {
            final JSONTokener tokener = new JSONTokener(asStr);
            final Object value = tokener.nextValue();

            if (value instanceof JSONObject) {
                return JsonFormatter.formatObject((JSONObject) value);
            }

            if (value instanceof JSONArray) {
                return JsonFormatter.formatArray((JSONArray) value);
            }
        } catch (JSONException e) {
            // With logging enabled, unparseable text is replaced by a fixed placeholder instead of
            // being printed; with logging off it drops to toString().
            if (GdLogger.isLoggingEnabled()) {
                return "Filter unsanitized json response";
            }
        }

        return toString();
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String serialize() {
        final TypeConverter serializer = TypeConverter.ConverterRegistry.getConverter(bodyClass, contentType);

        if (serializer == null) {
            throw new RuntimeException("No serializer for class " + bodyClass.getSimpleName()
                    + " and contentType " + contentType.getMimeType() + ". " +
                    "Register it with registerSerializer() method of MessageBody class");
        }

        return body != null ? serializer.serialize(body) : null;
    }

    /**
     * The converter is looked up by the requested target class, not the stored body class, and is
     * fed the body's toString(); the cast to T is unchecked.
     */
    public <T> T deserialize(final Class<T> targetClass) {
        final TypeConverter serializer = TypeConverter.ConverterRegistry.getConverter(targetClass, contentType);

        if (serializer == null) {
            throw new RuntimeException("No serializer for class " + targetClass.getSimpleName()
                    + " and contentType " + contentType.getMimeType() + ". " +
                    "Register it with registerSerializer() method of MessageBody class");
        }

        return (T) serializer.deserialize(body == null ? null : body.toString());
    }

    @Override
    public String toString() {
        return contentType + ":" + serialize();
    }
}
