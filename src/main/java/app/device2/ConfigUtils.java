/*
 * Static helpers that read typed settings from a string-to-string map, parse JSON and comma lists,
 * turn typed config items into strings, normalise server URLs and build compliance records from
 * violation messages. The map readers come in three kinds. The OrPut forms write the default back
 * when a key is missing. The OrDefault forms leave the map untouched. The OrSupply forms ask a
 * supplier for absent keys and delete keys whose value equals the given deflateValue. extractHost
 * and extractTenantId both go through normalizeUrl, so they read the lowercased, port-filled form.
 */
package app.device2;

import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.emalib.util.ComplianceInfo;
import com.garrobex.emalib.util.ComplianceNetworkInfo;
import com.garrobex.emalib.util.CompliancePackageInfo;
import com.garrobex.emalib.util.ComplianceWifiInfo;
import com.brarovia.mdm.v1.dto.Base64Value;
import com.brarovia.mdm.v1.dto.BitMaskValue;
import com.brarovia.mdm.v1.dto.BooleanValue;
import com.brarovia.mdm.v1.dto.ByteValue;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.DateTimeValue;
import com.brarovia.mdm.v1.dto.DateValue;
import com.brarovia.mdm.v1.dto.FloatValue;
import com.brarovia.mdm.v1.dto.IntegerValue;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.ItemValue;
import com.brarovia.mdm.v1.dto.L10NMessage;
import com.brarovia.mdm.v1.dto.LongValue;
import com.brarovia.mdm.v1.dto.MultilineStringValue;
import com.brarovia.mdm.v1.dto.StringListValue;
import com.brarovia.mdm.v1.dto.StringValue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.ReportLogger;

public final class ConfigUtils {
    private static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Called by the OrSupply readers only when the key is absent; its result is returned but never
     * stored.
     */
    public interface ValueSupplier<T> {
        T get();
    }

    public interface ThrowingValueSupplier<T, E extends Throwable> {
        T get();
    }

    /**
     * A key mapped to null counts as missing, so it is overwritten with val as well.
     */
    public static String getStringOrPut(Map<String, String> map, String key,
                                        String val) {
        String originVal = map.get(key);

        if (originVal != null) {
            return originVal;
        }

        map.put(key, val);

        return val;
    }

    /**
     * A key mapped to null counts as missing; the map is never changed.
     */
    public static String getStringOrDefault(Map<String, String> map, String key,
                                            String defaultValue) {
        String originVal = map.get(key);

        if (originVal != null) {
            return originVal;
        }

        return defaultValue;
    }

    /**
     * A missing key gets String.valueOf(defaultValue) written; a present value that is not an
     * integer throws NumberFormatException.
     */
    public static int getIntOrPut(Map<String, String> map, String key, int defaultValue) {
        return getIntOrPutIf(map, key, defaultValue, true);
    }

    public static int getIntOrDefault(Map<String, String> map, String key, int defaultValue) {
        return getIntOrPutIf(map, key, defaultValue, false);
    }

    /**
     * Present values go through Boolean.parseBoolean, so any text other than "true" in any case
     * reads as false; a missing key gets "true" or "false" written.
     */
    public static boolean getBooleanOrPut(Map<String, String> map, String key, boolean defaultValue) {
        return parseBooleanOrStore(map, key, defaultValue, true);
    }

    public static boolean getBooleanOrDefault(Map<String, String> map, String key, boolean defaultValue) {
        return parseBooleanOrStore(map, key, defaultValue, false);
    }

    /**
     * Same pattern as the int readers but with Long.parseLong, so values beyond int range are
     * accepted.
     */
    public static long getLongOrPut(Map<String, String> map, String key, long defaultValue) {
        return getLongOrPutIf(map, key, defaultValue, true);
    }

    public static long getLongOrDefault(Map<String, String> map, String key, long defaultValue) {
        return getLongOrPutIf(map, key, defaultValue, false);
    }

    /**
     * Three cases. An absent key returns supplier.get(). A key mapped to null is removed and
     * deflateValue is returned. Otherwise the value is returned, and the key is removed when the
     * value equals deflateValue ignoring case. Example: with {k:"OFF"} and deflateValue "off", it
     * returns "OFF" and k is gone.
     */
    public static String getStringOrSupply(Map<String, String> map, String key,
                                            ValueSupplier<String> supplier, String deflateValue) {
        String originVal;
        if (map.containsKey(key)) {
            originVal = map.get(key);
            if (originVal != null) {
                if (originVal.equalsIgnoreCase(deflateValue)) {
                    map.remove(key);
                }
            } else {
                map.remove(key);
                originVal = deflateValue;
            }
        } else {
            originVal = supplier.get();
        }
        return originVal;
    }

    /**
     * Same three cases as getStringOrSupply, with a ThrowingValueSupplier answering for absent
     * keys.
     */
    public static <E extends Throwable> String getStringOrSupplyThrowing(
            final Map<String, String> map, final String key,
            final ThrowingValueSupplier<String, E> supplier, final String deflateValue) {
        String originVal;
        if (map.containsKey(key)) {
            originVal = map.get(key);
            if (originVal != null) {
                if (originVal.equalsIgnoreCase(deflateValue)) {
                    map.remove(key);
                }
            } else {
                map.remove(key);
                originVal = deflateValue;
            }
        } else {
            originVal = supplier.get();
        }

        return originVal;
    }

    /**
     * Same cases with exact int comparison; a non-numeric value throws NumberFormatException, and
     * the supplier's Integer is unboxed, so it must not be null. Example: {k:"0"} with
     * deflateValue 0 returns 0 and removes k.
     */
    public static int getIntOrSupply(Map<String, String> map, String key,
                                     ValueSupplier<Integer> supplier, int deflateValue) {
        int originVal;
        if (map.containsKey(key)) {
            String val = map.get(key);
            if (val != null) {
                originVal = Integer.parseInt(val);
                if (originVal == deflateValue) {
                    map.remove(key);
                }
            } else {
                map.remove(key);
                originVal = deflateValue;
            }
        } else {
            originVal = supplier.get();
        }
        return originVal;
    }

    /**
     * "TRUE" in any case parses to true and any other text to false; the key is removed when the
     * parsed value equals deflateValue, so with deflateValue false an unparsable value is removed
     * too.
     */
    public static boolean getBooleanOrSupply(Map<String, String> map, String key,
                                              ValueSupplier<Boolean> supplier, boolean deflateValue) {
        boolean originVal;
        if (map.containsKey(key)) {
            String val = map.get(key);
            if (val != null) {
                originVal = Boolean.parseBoolean(val);
                if (originVal == deflateValue) {
                    map.remove(key);
                }
            } else {
                map.remove(key);
                originVal = deflateValue;
            }
        } else {
            originVal = supplier.get();
        }
        return originVal;
    }

    /**
     * Removes one pair of surrounding double quotes, so a value of just two quotes becomes empty;
     * a single quote character, null or empty input comes back unchanged.
     */
    public static String stripQuotes(String val) {
        if (TextUtils.isEmpty(val)) {
            return val;
        }
        if (val.length() > 1 && val.startsWith("\"") && val.endsWith("\"")) {
            return val.substring(1, val.length() - 1);
        }
        return val;
    }

    /**
     * Items are not trimmed and duplicates collapse: "a, b,a" gives {a, " b"}. Trailing empty
     * items are dropped by split, but "" yields a set holding one empty string, and null yields an
     * empty set.
     */
    public static Set<String> parseCommaSeparatedSet(String str) {
        if (str == null) {
            return new HashSet<String>();
        }
        String[] items = str.split(",");
        return new HashSet<String>(Arrays.asList(items));
    }

    /**
     * Null or empty input returns an immutable empty list. Otherwise each element is trimmed and
     * blank ones are skipped, so [" a ","","b"] gives [a, b]. Malformed JSON throws JSONException.
     */
    public static List<String> parseJsonStringList(String json)
            throws JSONException {
        if (TextUtils.isEmpty(json)) {
            return Collections.emptyList();
        }
        List<String> strList = new ArrayList<String>();
        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0; i < jsonArray.length(); i++) {
            String item = jsonArray.getString(i).trim();
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            strList.add(item);
        }
        return strList;
    }

    /**
     * Duplicates are removed through a HashSet, so the result does not keep the input order.
     */
    public static List<String> parseUniqueStringList(String json)
            throws JSONException {
        Set<String> tmp = new HashSet<String>(parseJsonStringList(json));
        return new ArrayList<String>(tmp);
    }

    /**
     * Each item's typed value is converted with String.valueOf. Items whose value is null or of an
     * unlisted type are skipped, so the array can be shorter than the item list. A null list gives
     * an empty array.
     */
    public static String[] toStringArray(ItemList valueList) {
        if (valueList == null) {
            return new String[0];
        }
        List<String> sList = new ArrayList<String>();
        List<ConfigItem> items = valueList.getItem();
        for (ConfigItem item : items) {
            String value;
            ItemValue valueObj = item.getItemValue();
            if (valueObj instanceof Base64Value) {
                value = String.valueOf(((Base64Value) valueObj).getValue());
            } else if (valueObj instanceof BitMaskValue) {
                value = String.valueOf(((BitMaskValue) valueObj).getValue());
            } else if (valueObj instanceof BooleanValue) {
                value = String.valueOf(((BooleanValue) valueObj).isValue());
            } else if (valueObj instanceof ByteValue) {
                value = String.valueOf(((ByteValue) valueObj).getValue());
            } else if (valueObj instanceof DateTimeValue) {
                value = String.valueOf(((DateTimeValue) valueObj).getValue());
            } else if (valueObj instanceof DateValue) {
                value = String.valueOf(((DateValue) valueObj).getValue());
            } else if (valueObj instanceof FloatValue) {
                value = String.valueOf(((FloatValue) valueObj).getValue());
            } else if (valueObj instanceof IntegerValue) {
                value = String.valueOf(((IntegerValue) valueObj).getValue());
            } else if (valueObj instanceof LongValue) {
                value = String.valueOf(((LongValue) valueObj).getValue());
            } else if (valueObj instanceof MultilineStringValue) {
                value = String.valueOf(((MultilineStringValue) valueObj).getValue());
            } else if (valueObj instanceof StringListValue) {
                value = String.valueOf(((StringListValue) valueObj).getValue());
            } else if (valueObj instanceof L10NMessage) {
                value = String.valueOf(((L10NMessage) valueObj).getValue());
            } else if (valueObj instanceof StringValue) {
                value = String.valueOf(((StringValue) valueObj).getValue());
            } else {
                continue;
            }
            sList.add(value);
        }
        return sList.toArray(new String[sList.size()]);
    }

    /**
     * Shared body of getIntOrPut and getIntOrDefault; cond decides whether a missing key gets the
     * default written back.
     */
    private static int getIntOrPutIf(Map<String, String> map, String key, int defaultValue, boolean cond) {
        String val = map.get(key);

        if (val != null) {
            return Integer.parseInt(val);
        }
        if (cond) {
            map.put(key, String.valueOf(defaultValue));
        }
        return defaultValue;
    }

    /**
     * Boolean counterpart of getIntOrPutIf, used by getBooleanOrPut and getBooleanOrDefault.
     */
    private static boolean parseBooleanOrStore(Map<String, String> map, String key, boolean defaultValue, boolean cond) {
        String val = map.get(key);

        if (val != null) {
            return Boolean.parseBoolean(val);
        }
        if (cond) {
            map.put(key, String.valueOf(defaultValue));
        }
        return defaultValue;
    }

    private static long getLongOrPutIf(Map<String, String> map, String key, long defaultValue, boolean cond) {
        String val = map.get(key);
        if (val != null) {
            return Long.parseLong(val);
        }
        if (cond) {
            map.put(key, String.valueOf(defaultValue));
        }
        return defaultValue;
    }

    /**
     * Returns null rather than "[]" for a null or empty list, so both read as absent.
     */
    public static String toJsonArray(List<String> values) {
        return ((values == null) || values.isEmpty()) ? null : new JSONArray(values).toString();
    }

    /**
     * Joins the array's elements with delim, so ["a","b"] with ", " gives "a, b". Null or empty
     * input gives "". Unparsable JSON logs a warning and returns the input unchanged, discarding
     * anything already appended.
     */
    public static String joinJsonArray(String json, String delim) {
        StringBuilder buf = new StringBuilder();
        if (json != null && json.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String val = "";
                    if (i == 0) {
                        val = jsonArray.getString(i);
                    } else {
                        val = delim + jsonArray.getString(i);
                    }
                    buf.append(val);
                }
            } catch (JSONException e) {
                buf = new StringBuilder(json);
                logger.log(ReportLogger.warningLevel, ConfigUtils.class, "Failed to parse json string array for " + json);
            }
        }
        return buf.toString();
    }

    /**
     * Only null falls back to the default; an empty or non-numeric string throws
     * NumberFormatException.
     */
    public static int parseIntOrDefault(String val, int defaultValue) {
        if (val == null) {
            return defaultValue;
        }
        return Integer.parseInt(val);
    }

    public static boolean parseBooleanOrDefault(String val, boolean defaultValue) {
        if (val == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(val);
    }

    /**
     * False for null and for any text other than "true" ignoring case.
     */
    public static boolean parseBooleanSafe(String val) {
        if (val == null) {
            return false;
        }
        return Boolean.parseBoolean(val);
    }

    // True when every character is a hex digit and the length is neither 5 nor 13
    public static boolean isHexStringOfValidLength(String hex) {
        int i = 0;
        while (i < hex.length()) {
            String hexChar = hex.substring(i, i + 1);
            if (!"0123456789ABCDEF".contains(hexChar.toUpperCase(Locale.ENGLISH))) {
                return false;
            }
            i++;
        }
        // Empty input passes the loop with length 0, so it is accepted; null input throws.
        return hex.length() != 5 && hex.length() != 13;
    }

    /**
     * The host comes from the normalized URL, so it is already lowercased.
     */
    public static String extractHost(String url) throws MalformedURLException
	{
		return new URL(normalizeUrl(url)).getHost();
	}

    // Lower-cases the URL, forces https for other schemes and fills in port 443 when none is given
    public static String normalizeUrl(String url) throws MalformedURLException 
	{
		final String lower = url.toLowerCase(Locale.ENGLISH);
		url = lower;
		if (!(lower.startsWith("https://") || lower.startsWith("http://"))) 
		{
			url = lower.startsWith("bcp://") ? (lower.substring(lower.indexOf("://") + 3)) : lower;
			url = "https://" + url;
		}
		
        final URL parsedUrl = new URL(url);
        final int parsedPort = parsedUrl.getPort();
		final int port = parsedPort == -1 ? 443 : parsedPort;        
		final String path = parsedUrl.getPath();
		// Rebuilt from protocol, host, port and path only, so user info, query and fragment are
		// dropped; an http URL stays http.
		final URL normalizedUrl = new URL(parsedUrl.getProtocol(), parsedUrl.getHost(), port, path, null);
		
        return normalizedUrl.toString();
    }

    /**
     * The tenant is the first path segment of the normalized URL; null when the URL has none.
     */
    public static String extractTenantId(String url) throws MalformedURLException {
        List<String> segments = Uri.parse(normalizeUrl(url)).getPathSegments();
        return segments.isEmpty() ? null : segments.get(0);
    }

    /**
     * The url is parsed as given, without normalizeUrl.
     */
    public static String getLastPathSegment(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    /**
     * The record is chosen by type. mtd.mitmdetection reads info.networkType, mtd.safewifi reads
     * info.ssid, and any other type reads info as an array of objects with packageName. When
     * emptyMsg is true, msg is not parsed and the record gets an empty string or empty list. A
     * JSONException is logged and null is returned.
     */
    public static ComplianceInfo buildComplianceInfo(boolean emptyMsg, String type,
                                                     String msg) {
        try {
            logger.log(ReportLogger.debugLevel, ConfigUtils.class,
                            "MTD violation has been detected for " + type);
            if("mtd.mitmdetection".equals(type)) {
                String networkType = "";
                if(!emptyMsg) {
                    networkType = new JSONObject(msg).getJSONObject("info").getString("networkType");
                    logger.log(ReportLogger.debugLevel, ConfigUtils.class,
                                    "MTD violation has been detected with network type " + networkType);
                }
                return new ComplianceNetworkInfo(type, networkType);
            } else if("mtd.safewifi".equals(type)) {
                String ssid = "";
                if(!emptyMsg) {
                    ssid = new JSONObject(msg).getJSONObject("info").getString("ssid");
                    logger.log(ReportLogger.debugLevel, ConfigUtils.class,
                                    "MTD violation has been detected with ssid " + ssid);
                }
                return new ComplianceWifiInfo(type, ssid);
            } else {
                List<String> packageNames = new ArrayList<>();
                if(!emptyMsg) {
                    JSONArray violationPackages = new JSONObject(msg).getJSONArray("info");

                    for(int j = 0; j < violationPackages.length(); j++) {
                        String packageName = violationPackages.getJSONObject(j).getString("packageName");
                        packageNames.add(packageName);

                        logger.log(ReportLogger.debugLevel, ConfigUtils.class,
                                        "MTD violation has been detected with package name " + packageName);
                    }
                }
                return new CompliancePackageInfo(type, packageNames);
            }
        } catch (JSONException e) {
            logger.logWithException(ReportLogger.errorLevel, ConfigUtils.class,
                            "MTD failed to parse compliance status information", e);
        }

        return null;
    }

    /**
     * The path of a server URL without its trailing slashes; "" for no path or "/".
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        // Example: "/api///" becomes "/api"; only trailing slashes go, inner repeated slashes
        // stay.
        return path.replaceAll("/+$", "");
    }

}
