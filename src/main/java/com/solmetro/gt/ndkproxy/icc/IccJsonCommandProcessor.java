/*
 * Converts ICC messages between JSON and plain Java values in both directions. The construct
 * methods build request, response and error envelopes. addObjectToJSONObject and addObjectToArray
 * recursively rewrite maps, ArrayLists and byte arrays into tagged objects of the form
 * {"__jsonclass__": [tag, [payload]]}. parseMessageObject reads an envelope back and sorts it into
 * request, error or response by which keys exist. It hands payloads to parseObjectFromJson, which
 * undoes the tagging through parseDictionary, parseData and parseArray. Results come back through
 * GTBox out-parameters that are written only when the JSON value has the expected Java type.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.icc.BundleKeys;
import com.solmetro.gt.icc.GTBox;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IccJsonCommandProcessor 
{	
	/**
	 * Tag for byte arrays, laid out as {"__jsonclass__": ["Uint8Array", [base64 text]]};
	 * createDataStructure writes it and parseData accepts only this exact two-element shape.
	 */
	final static String kDataType   = "Uint8Array";
	/**
	 * Tag for maps, laid out as {"__jsonclass__": ["Object", [ {entries} ]]};
	 * createDictionaryStructure writes it and parseDictionary reads it.
	 */
	final static String kDictionaryType = "Object";
	final static String kJsonClass  = "__jsonclass__";

	final static String  kMsgRequestID = "id";

	/**
	 * Envelope keys. A message with service-id is read as a request, one with error as an error,
	 * and otherwise one with id as a response; the construct methods write the matching layouts.
	 */
	final static String kMsgServiceID = "service-id";
	final static String kMsgVersion   = "version";
	final static String kMsgMessage   = "message";
	final static String kMsgMethod	  = "method";
	final static String kMsgParams    = "params";
	final static String kMsgData      = "data";
	final static String kMsgError     = "error";
	final static String kMsgCode      = "code";
	final static String kMsgCustom    = "custom";
	final static String kMsgResultValue = "result";
	private static final String TAG = "IccJsonCommandProcessor";

	/**
	 * Parses one envelope and fills whichever boxes apply; boxes for keys that are absent or of
	 * another Java type keep their prior values. Returns false only when the message has none of
	 * service-id, error or id. A malformed string or a non-object top level throws JSONException
	 * from the JSONObject constructor. An error member that is not an object sets nothing yet
	 * still returns true.
	 */
	public static boolean parseMessageObject( String jsonResponse, GTBox<String>  service_id, GTBox<String>  requestid, GTBox<String>  version, GTBox<String>  message, GTBox<String>  method, GTBox<Object> data, GTBox<Integer> errorCode, GTBox<Boolean> bCustom ) throws JSONException
	{
		GTLog.DBGPRINTF(16, TAG, "IccJsonCommandProcessor.parseMessageObject\n");

		Object jsonData = new JSONObject(jsonResponse);
		
		JSONObject iccMsg = (JSONObject)jsonData;
	    Object jsonObject;

	    // The presence of service-id alone selects the request branch, even if error or result is
	    // also present.
	    final Object iccServiceId = iccMsg.opt(kMsgServiceID);
		if (iccServiceId != null) {
			Object param = iccMsg.opt(kMsgParams);
			if (param != null) {
				param = parseObjectFromJson(param);
			}
			// Set non-response specific properties.
			setValueIfValid(String.class, service_id,	iccServiceId);			
			// Values go through setValueIfValid, so a numeric id such as "id": 7 parses to
			// Integer, fails the String check and leaves requestid unset.
			setValueIfValid(String.class, requestid,	iccMsg.opt(kMsgRequestID));
			setValueIfValid(String.class, message,		iccMsg.opt(kMsgMessage));

			setValueIfValid(String.class, version,		iccMsg.opt(kMsgVersion));
			setValueIfValid(String.class, method,		iccMsg.opt(kMsgMethod));
			setValueIfValid(Object.class, data, param);
		}
		else if ((jsonObject = iccMsg.opt(kMsgError)) != null) {
			if (jsonObject instanceof JSONObject) {
				JSONObject  jsonError = (JSONObject)jsonObject;

				if ((jsonObject = jsonError.opt(kMsgData)) != null) {
					jsonObject = parseObjectFromJson(jsonObject);
				}
				
				setValueIfValid(String.class, requestid, iccMsg.opt(kMsgRequestID));

				setValueIfValid(String.class, message,	jsonError.opt(kMsgMessage));
				// org.json yields an Integer for a whole number like "code": 404, which is stored;
				// "code": 404.0 becomes a Double and errorCode is left unchanged.
				setValueIfValid(Integer.class, errorCode, jsonError.opt(kMsgCode));
				setValueIfValid(Boolean.class, bCustom,	jsonError.opt(kMsgCustom));
							
				setValueIfValid(Object.class, data, jsonObject);
			}
		}
		else {
			// Response branch: id is required, but result may be missing, in which case data is
			// left untouched.
			final Object requestIdValue = iccMsg.opt(kMsgRequestID);
			if (requestIdValue == null) {
				return false;
			}
			if ((jsonObject = iccMsg.opt(kMsgResultValue)) != null) {
				jsonObject = parseObjectFromJson(jsonObject);
			}
			setValueIfValid(String.class, requestid,	requestIdValue);
			setValueIfValid(Object.class, data, jsonObject);
		}
		return true;
	}
	
	/**
	 * Utility method for only setting a Box value if object is valid.
	 * @param <T>
	 * @param clazz The expected class to set the Box.
	 * @param box The Box to set.
	 * @param valueObject The Object to convert into a value of type T
	 */
	private static <T> void setValueIfValid(Class<T> clazz, GTBox<T> box, Object valueObject) {
		// The isInstance test guards the unchecked cast below, so it cannot throw; a type mismatch
		// is ignored rather than reported.
		if ((valueObject != null) && clazz.isInstance(valueObject) ) {
			@SuppressWarnings("unchecked")
			T value = (T)valueObject;
			box.setValue(value);
		}
	}

	/**
	 * Decides whether a payload is written at all by the construct methods. Null, a Long, a
	 * TreeMap, a LinkedList or any other unlisted type returns false, and the field is omitted.
	 * The BundleKeys null marker counts as valid and is later written as JSON null. Only the
	 * top-level value is checked; nested values inside maps and lists are converted without this
	 * test.
	 */
	private static boolean isObjectValid(Object object)
	{
		boolean bValid = false;

		if (object != null)
		{
			if(BundleKeys.isNullBundleKeys(object)) {
				bValid = true;
			} 
			else if (object instanceof Boolean     ||
					 object instanceof Integer     ||
					 object instanceof Float       ||
					 object instanceof Double      ||
					 object instanceof String      ||
					 object instanceof byte[]      ||
					 object instanceof HashMap     ||
					 object instanceof ArrayList)
			{
				bValid = true;
			}
		}
		
		return bValid;
	}
	

	/**
	 * Builds {"id", "service-id", "version", "method", "params"?}, the shape parseMessageObject
	 * reads in its request branch. JSONObject.put with a null value removes the key, so a null
	 * argument leaves that key out instead of writing null.
	 */
	public static JSONObject constructICCRequestJson(String  requestId, String  serviceId, String  version, String  method, Object params) throws JSONException
	{
		JSONObject iccMsg = new JSONObject();
		iccMsg.put(kMsgRequestID, requestId);
		iccMsg.put(kMsgServiceID, serviceId);
		iccMsg.put(kMsgVersion,   version);
		iccMsg.put(kMsgMethod,    method);

		if(isObjectValid(params)) {
			iccMsg = addObjectToJSONObject(iccMsg, kMsgParams, params);
		}

		return iccMsg;
	}

	/**
	 * Builds {"id", "result"?}. If isObjectValid rejects the result, the message carries only id,
	 * which the parser still reads as a response with no data.
	 */
	public static JSONObject constructICCResponseJson(String requestId, Object resultObject) throws JSONException 
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(kMsgRequestID, requestId);
		if (isObjectValid(resultObject)) {
			jsonObject = addObjectToJSONObject(jsonObject, kMsgResultValue, resultObject);
		}

		return jsonObject;
	}

	/**
	 * Builds {"error": {"code", "custom", "message", "data"?}, "id"}, mirroring the error branch
	 * of parseMessageObject; a null errorMessage drops the message key.
	 */
	public static JSONObject constructICCErrorJson(String requestId, int errorCode, boolean bCustom, String errorMessage, Object misc) throws JSONException
	{
		JSONObject iccError = new JSONObject();
		JSONObject errorMsg = new JSONObject();

		errorMsg.put(kMsgCode,    errorCode);
		errorMsg.put(kMsgCustom,  bCustom);
		errorMsg.put(kMsgMessage, errorMessage);

		if (isObjectValid(misc)) {
			errorMsg = addObjectToJSONObject(errorMsg, kMsgData, misc);
		}

		iccError.put(kMsgError,        errorMsg);
		iccError.put(kMsgRequestID,    requestId);

		return iccError;
	}
	
	/**
	 * Appends one converted element using the same rules as addObjectToJSONObject and returns the
	 * same array.
	 */
	private static JSONArray addObjectToArray(JSONArray array, Object obj) throws JSONException{
		if(obj == null || BundleKeys.isNullBundleKeys(obj)) {
			obj = JSONObject.NULL;
		}else if(obj instanceof Map) {
			obj = createDictionaryStructure((Map<String, Object>)obj);
		}else if(obj instanceof ArrayList) {
			obj = createArrayStructure((ArrayList<Object>)obj);
		}else if(obj instanceof byte[]) {
			obj = createDataStructure((byte[]) obj);
		}
		array.put(obj);
		return array;
	}

	private static JSONObject addObjectToJSONObject(JSONObject jsonObj, String key, Object obj) throws JSONException{
		// Null and the BundleKeys null marker both become JSONObject.NULL, so the key is kept with
		// a JSON null. Any Map, not only HashMap, is tagged, and values of other types such as
		// Long or String are stored unchanged.
		if(obj == null || BundleKeys.isNullBundleKeys(obj)) {
			obj = JSONObject.NULL;
		}
		else if(obj instanceof Map) {
			obj = createDictionaryStructure((Map<String, Object>)obj);
		}else if(obj instanceof ArrayList) {
			obj = createArrayStructure((ArrayList<Object>)obj);
		}else if(obj instanceof byte[]) {
			obj = createDataStructure((byte[]) obj);
		}

		jsonObj.put(key, obj);
		return jsonObj;
	}

	/**
	 * Converts each element in index order through addObjectToArray, recursing into nested lists
	 * and maps; a null list gives null.
	 */
	private static JSONArray createArrayStructure(ArrayList<Object> objs) throws JSONException{
		JSONArray jsonArray = null;
		if(objs != null){
			jsonArray = new JSONArray();
			for(int i = 0, objCount = objs.size(); i < objCount; i++){
				jsonArray = addObjectToArray(jsonArray, objs.get(i));
			}
		}
		return jsonArray;
	}

	/**
	 * Example: bytes {1, 2, 3} give {"__jsonclass__": ["Uint8Array", ["AQID\n"]]}. Base64.DEFAULT
	 * wraps long output and ends it with a newline, and the DEFAULT decoder in parseData accepts
	 * that form.
	 */
	private static JSONObject createDataStructure(byte[] array) throws JSONException{
		JSONObject obj = null;
		if(array != null){
			obj = new JSONObject();
			JSONArray jsonarray = new JSONArray();
			jsonarray.put(kDataType);
			byte[] base64Encoded = Base64.encode(array, Base64.DEFAULT);
			String base64EncodedString = new String(base64Encoded);
			JSONArray jsonData = new JSONArray();
			jsonData.put(base64EncodedString);
			jsonarray.put(jsonData);
			obj.put(kJsonClass, jsonarray);
		}
		return obj;
	}

	/**
	 * Example: {"a": 1} becomes {"__jsonclass__": ["Object", [{"a": 1}]]}. Values are converted
	 * recursively, so a null value is kept as JSON null, and entries follow the map's iteration
	 * order.
	 */
	private static JSONObject createDictionaryStructure(Map<String, Object> map) throws JSONException{
		JSONObject obj = null;
		if(map != null){
			obj = new JSONObject();
			JSONArray jsonarray = new JSONArray();
			jsonarray.put(kDictionaryType);
			JSONObject jsonData = new JSONObject();
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				jsonData = addObjectToJSONObject(jsonData, entry.getKey(), entry.getValue());
			}
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(jsonData);
			jsonarray.put(jsonArray);
			obj.put(kJsonClass, jsonarray);
		}
		return obj;
	}

	/**
	 * Decodes a JSON array into an ArrayList. JSON null becomes a Java null element, nested arrays
	 * recurse, and scalars are kept as org.json returns them. A tagged object that decodes to
	 * neither bytes nor a map is dropped, so the list can be shorter than the array.
	 */
	private static ArrayList<Object> parseArray(JSONArray jsonData) throws JSONException {
		ArrayList<Object> objList = new ArrayList<Object>();
		int length = jsonData.length();
		for (int i = 0; i < length; ++i) {
			final Object element;
			if (jsonData.isNull(i)) {
				element = null;
			} else {
				Object obj = jsonData.get(i);
				if (obj instanceof JSONObject) {
					JSONObject jsonValue = (JSONObject) obj;
					Object jsonobj = parseData(jsonValue);
					if (jsonobj == null) {
						jsonobj = parseDictionary(jsonValue);
					}
					if (jsonobj != null) {					
						objList.add(jsonobj);
					}
					// Skips the shared add below because this element was already added or
					// deliberately left out.
					continue;
				} else if (obj instanceof JSONArray) {
					element = parseArray((JSONArray) obj);
				} else {
					element = obj;
				}
			}
			objList.add(element);
		}
		return objList;
	}

	/**
	 * Returns the decoded bytes when obj matches the Uint8Array layout exactly, otherwise null.
	 * getJSONArray throws JSONException when __jsonclass__ is missing or not an array, and that
	 * exception reaches the caller.
	 */
	private static byte[] parseData(JSONObject obj) throws JSONException {
			JSONArray jsonarray = obj.getJSONArray(kJsonClass);
			int ndx = jsonarray.length();
			if(2 == ndx) {
				Object tagobj = jsonarray.get(0);
				if(tagobj instanceof String) {
					String tag =(String) tagobj;
					if(kDataType.equals(tag)) {
						tagobj = jsonarray.get(1);
						if(tagobj instanceof JSONArray) {
							JSONArray data = (JSONArray) tagobj;
							ndx = data.length();
							if(1 == ndx) {
								tagobj = data.get(0);
								if(tagobj instanceof String) {
									String base64Data =(String) tagobj;
									byte[] base64DataBytes = base64Data.getBytes();
									// Base64.decode throws IllegalArgumentException on incorrect
									// padding, and nothing here catches it.
									byte[] decoded =  Base64.decode(base64DataBytes, Base64.DEFAULT);
									return decoded;
								}
							}
						}
					}

				}
			}
			return null;
		}

	/**
	 * Returns a HashMap for the Object layout, or null for any other tagged shape; like parseData,
	 * it throws JSONException when __jsonclass__ is absent.
	 */
	private static Map<String, Object> parseDictionary(JSONObject obj) throws JSONException {
			JSONArray jsonarray = obj.getJSONArray(kJsonClass);
			int arraysize = jsonarray.length();
			if(2 == arraysize) {
				Object tagobj = jsonarray.get(0);
				if(tagobj instanceof String) {
					String tag = (String) tagobj;
					if(kDictionaryType.equals(tag)) {
						tagobj = jsonarray.get(1);
						if(tagobj instanceof JSONArray) {
							JSONArray data = (JSONArray) tagobj;
							int datasize = data.length();
							if(1 == datasize) {
								tagobj = data.get(0);
								if(tagobj instanceof JSONObject) {
									Map<String, Object> map = new HashMap<String, Object>(4);
									JSONObject json = (JSONObject) tagobj;
									Iterator<String> iter = json.keys();
									while(iter.hasNext()) {
										String key = iter.next();
										final Object objValue = json.get(key);
										// JSON null becomes a Java null value here, whereas a
										// top-level null in parseObjectFromJson becomes the
										// BundleKeys marker.
										if (objValue == JSONObject.NULL) {
											map.put(key, null);
										} else if (objValue instanceof JSONArray) {
											Object array = parseArray((JSONArray)objValue);
											map.put(key, array);
										} else if (objValue instanceof JSONObject) {
											JSONObject jsonValue = (JSONObject)objValue;
											Object jsonobj = parseData(jsonValue);
											if (jsonobj == null) {
												jsonobj = parseDictionary(jsonValue);
											}
										
											// Only include this entry if we could parse the object.
											if (jsonobj != null) {
												map.put(key, jsonobj);
											}
										} else {
											map.put(key, objValue);
										}
									}
									return map;
								}
							}
						}
					}

				}
			}
			return null;
		}

	/**
	 * Turns a params, result or error-data value into Java. Tagged objects become a Map or byte[],
	 * arrays an ArrayList, and JSON null the BundleKeys null marker; strings, numbers and booleans
	 * pass through. A tagged object of neither kind yields null, and an untagged object throws
	 * JSONException.
	 */
	public static Object parseObjectFromJson(Object objValue) throws JSONException {
		Object jsonobj;
		if (objValue instanceof JSONObject) {
			JSONObject json = (JSONObject)objValue;
			// The order of the two parsers does not matter: each checks its own tag and returns
			// null on a mismatch.
			jsonobj = parseDictionary(json);
			if (jsonobj == null) {
				jsonobj = parseData(json);
			}
		} else if (objValue instanceof JSONArray) {
			jsonobj = parseArray((JSONArray)objValue);
			
		} else if (objValue == JSONObject.NULL) {
			jsonobj = BundleKeys.getNullBundleKeys();
		} else {
			jsonobj = objValue;
		}
		return jsonobj;
	}
}
