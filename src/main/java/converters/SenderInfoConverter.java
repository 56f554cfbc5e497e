/*
 * Reads a sender ID from a response shaped as a respBody object holding a "senderId" string, and
 * writes a SenderInfo back in that same shape so the output can be parsed again by deserialize.
 */
package converters;

import org.json.JSONException;
import org.json.JSONObject;

import apiclient.TypeConverter;
import sender.SenderInfo;

public class SenderInfoConverter implements TypeConverter<SenderInfo> {

    private SenderInfo parseSenderInfo(final JSONObject jsonObject) throws JSONException
    {
        final JSONObject jsonResponse = jsonObject.getJSONObject("respBody");
        final String senderid      = jsonResponse.getString("senderId");
       return (new SenderInfo(senderid));
    }

    @Override
    public SenderInfo deserialize(String serializedObject) {
        try {
            return parseSenderInfo(new JSONObject(serializedObject));
        } catch (JSONException e) {
            // A missing respBody or senderId gives null, not an empty SenderInfo.
            return null;
        }
    }

    @Override
    public String serialize(SenderInfo senderInfo) {
        JSONObject rootObject = new JSONObject();
        JSONObject respBody = new JSONObject();

        try {
            respBody.put("senderId", senderInfo.getSenderId());

            rootObject.put("respBody", respBody);

        } catch (JSONException e) {
            //ignore
        }

        return rootObject.toString();
    }
}
