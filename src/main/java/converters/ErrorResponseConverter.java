/*
 * Reads an error number and message from a JSON response body whose details sit under an "error"
 * object. Input that is not JSON, lacks "error", or whose error has neither "errorCode" nor "code"
 * yields null; errorCode wins when both exist.
 */
package converters;

import org.json.JSONException;
import org.json.JSONObject;

import apiclient.TypeConverter;
import appinfo.NumberedName;

public class ErrorResponseConverter implements TypeConverter<NumberedName> {

    @Override
    public NumberedName deserialize(String networkResponse) {
        JSONObject errorObj;
        try {
            final JSONObject rootObj = new JSONObject(networkResponse);
            if (!rootObj.has("error")) {
                return null;
            }
            errorObj = rootObj.getJSONObject("error");
        }
        catch (JSONException e) {
            return null;
        }

        // Look for error code - under two alternate names.
        final String errorCodeField;
        if (errorObj.has("errorCode")) {
            errorCodeField = "errorCode";
        } else if (errorObj.has("code")) {
            errorCodeField = "code";
        }
        else {
            return null;
        }
        // A code value that is not numeric becomes -1 instead of failing.
        final int errorCode = errorObj.optInt(errorCodeField, -1);
        // The message joins name and description with " : "; for example name NotFound and
        // description missing give "NotFound : missing", while a name alone leaves the trailing "
        // : ".
        final StringBuilder errorMsg = new StringBuilder();
        if (errorObj.has("name")) {
            errorMsg.append(errorObj.optString("name"));
            errorMsg.append(" : ");
        }
        if (errorObj.has("description")) {
            errorMsg.append(errorObj.optString("description"));
        }
        return NumberedName.of(errorCode, errorMsg.toString());
    }

    @Override
    public String serialize(NumberedName object) {
        throw new UnsupportedOperationException("No need for serialization");
    }
}
