/*
 * Builds and reads typed configuration items from the MDM DTO types, and turns them into strings,
 * property maps or Android Bundles. The createConfigItem overloads wrap a primitive, string, date
 * or list in its matching value type, and each ends in the ItemValue overload. The find and get
 * helpers work the other way: getItemValueString is the shared string converter, and
 * getItemValuesToBundle recurses through nested lists. Two process-wide flags, wiping and
 * re-enrol, are shared static state that is read and written under the class lock. logPayload
 * masks sensitive XML elements and then logs the payload in chunks, but only when verbose logging
 * is enabled.
 */
package com.garrobex.emalib.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brarovia.mdm.v1.dto.Base64Value;
import com.brarovia.mdm.v1.dto.BitMaskValue;
import com.brarovia.mdm.v1.dto.BooleanValue;
import com.brarovia.mdm.v1.dto.ByteValue;
import com.brarovia.mdm.v1.dto.ConfigGroup;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.DateValue;
import com.brarovia.mdm.v1.dto.FloatValue;
import com.brarovia.mdm.v1.dto.IntegerValue;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.ItemListValue;
import com.brarovia.mdm.v1.dto.ItemLists;
import com.brarovia.mdm.v1.dto.ItemListsValue;
import com.brarovia.mdm.v1.dto.ItemValue;
import com.brarovia.mdm.v1.dto.LongValue;
import com.brarovia.mdm.v1.dto.MultilineStringValue;
import com.brarovia.mdm.v1.dto.StringList;
import com.brarovia.mdm.v1.dto.StringListValue;
import com.brarovia.mdm.v1.dto.StringValue;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import logging.ReportLogger;

public final class BDMIUtils {
    public static final String BDMI_MANAGEMENT_URL_ITEM_NAME = "configuration.comm.url.mdm";
    public static final String BDMI_SECURITY_TRUST_CLAIM_ITEM_NAME = "security.trust.claim";
    public static final int XML_INDENT_SIZE = 1;
    /**
     * These boxed flags are touched only by the static synchronized accessors below, all of which
     * lock BDMIUtils.class.
     */
    private static volatile Boolean wiping = Boolean.FALSE;
    private static volatile Boolean reEnrol = Boolean.FALSE;
    private static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Not instantiable; every member is static.
     */
    private BDMIUtils() {
    }

    /**
     * True only when the list has at least one item and that first item's value is an
     * ItemListsValue or a subclass. An empty list gives false, and itemList itself must be
     * non-null.
     */
    private static boolean firstItemIsListsValue(ItemList itemList) {
        ConfigItem firstItem = null;
        if (itemList.getItem().size() > 0) {
            firstItem = itemList.getItem().get(0);
        }
        if (firstItem != null) {
            return firstItem.getItemValue() instanceof ItemListsValue;
        }
        return false;
    }

    /**
     * Wraps the list in an ItemListValue. The cast sends the call to the ItemValue overload, where
     * every createConfigItem overload ends.
     */
    public static ConfigItem createConfigItem(String itemId, ItemList itemList) {
        ItemListValue itemListValue = new ItemListValue();
        itemListValue.setValue(itemList);
        return createConfigItem(itemId, (ItemValue) itemListValue);
    }

    public static ConfigItem createConfigItem(String itemId, ItemLists itemLists) {
        ItemListsValue itemListsValue = new ItemListsValue();
        itemListsValue.setValue(itemLists);
        return createConfigItem(itemId, (ItemValue) itemListsValue);
    }

    /**
     * Shared end point of the overloads. It stores the id and value on a fresh ConfigItem as
     * given, without checking either one.
     */
    public static ConfigItem createConfigItem(String itemId, ItemValue itemValue) {
        ConfigItem item = new ConfigItem();
        item.setItemId(itemId);
        item.setItemValue(itemValue);
        return item;
    }

    public static ConfigItem createConfigItem(String itemId, byte itemValue) {
        ByteValue mdmByteValue = new ByteValue();
        mdmByteValue.setValue(itemValue);
        return createConfigItem(itemId, (ItemValue) mdmByteValue);
    }

    public static ConfigItem createConfigItem(String itemId, String itemValue) {
        StringValue mdmStringValue = new StringValue();
        mdmStringValue.setValue(itemValue);
        return createConfigItem(itemId, (ItemValue) mdmStringValue);
    }

    public static ConfigItem createConfigItem(String itemId, Date itemValue) {
        // Formats in the default time zone with milliseconds and an offset such as +02:00, or Z
        // for UTC. A new SimpleDateFormat is built per call because that class is not thread-safe.
        DateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault());
        DateValue mdmDateValue = new DateValue();
        mdmDateValue.setValue(iso8601.format(itemValue));
        return createConfigItem(itemId, (ItemValue) mdmDateValue);
    }

    public static ConfigItem createConfigItem(String itemId, float itemValue) {
        FloatValue mdmFloatValue = new FloatValue();
        mdmFloatValue.setValue(itemValue);
        return createConfigItem(itemId, (ItemValue) mdmFloatValue);
    }

    public static ConfigItem createConfigItem(String itemId, int itemValue) {
        IntegerValue mdmIntegerValue = new IntegerValue();
        mdmIntegerValue.setValue(itemValue);
        return createConfigItem(itemId, (ItemValue) mdmIntegerValue);
    }

    public static ConfigItem createConfigItem(String itemId, long itemValue) {
        LongValue mdmLongValue = new LongValue();
        mdmLongValue.setValue(itemValue);
        return createConfigItem(itemId, (ItemValue) mdmLongValue);
    }

    public static ConfigItem createConfigItem(String itemId, boolean itemValue) {
        BooleanValue mdmBooleanValue = new BooleanValue();
        mdmBooleanValue.setValue(itemValue);
        return createConfigItem(itemId, (ItemValue) mdmBooleanValue);
    }

    /**
     * Returns the first item whose id equals itemIdName, or null if either argument is null or
     * nothing matches. Items with a null id never match.
     */
    public static ConfigItem findItemListItem(String itemIdName, ItemList itemList) {
        if (itemList == null || itemIdName == null) {
            return null;
        }
        for (ConfigItem mdmConfigItem : itemList.getItem()) {
            if (itemIdName.equals(mdmConfigItem.getItemId())) {
                return mdmConfigItem;
            }
        }
        return null;
    }

    /**
     * Same search as findItemListItem, but returns the matched item's string form. A null list or
     * no match gives null, while a match whose value type has no string form gives an empty
     * string.
     */
    public static String findItemListValue(String itemIdName, ItemList itemList) {
        if (itemList != null) {
            for (ConfigItem mdmConfigItem : itemList.getItem()) {
                if (itemIdName.equals(mdmConfigItem.getItemId())) {
                    return getItemValueString(mdmConfigItem);
                }
            }
        }
        return null;
    }

    /**
     * A null group or null item list yields an immutable empty map. Otherwise the result is a new
     * HashMap.
     */
    public static Map<String, String> getBdmiPropertiesMap(ConfigGroup configGroup) {
        if (configGroup == null || configGroup.getItems() == null) {
            return Collections.emptyMap();
        }

        Map<String, String> properties = new HashMap<>();
        for (ConfigItem mdmConfigItem : configGroup.getItems().getItem()) {
            String itemId = mdmConfigItem.getItemId();
            String itemValue = getItemValueString(mdmConfigItem);

            // Drops items with an empty id or an empty value, which includes any type
            // getItemValueString cannot convert. If an id repeats, the later item overwrites the
            // earlier one.
            if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(itemValue)) {
                properties.put(itemId, itemValue);
            }
        }
        return properties;
    }

    /**
     * Only a direct ItemListValue counts; any other value type gives an immutable empty list.
     */
    public static List<ConfigItem> getItemListItems(ConfigItem configItem) {
        ItemValue itemValue = configItem.getItemValue();
        if (itemValue instanceof ItemListValue) {
            return ((ItemListValue) itemValue).getValue().getItem();
        }
        return Collections.emptyList();
    }

    /**
     * Finds the first item with the given id whose value class is exactly ItemListsValue
     * (subclasses do not count, unlike in firstItemIsListsValue). An item with a matching id but
     * another value type is skipped, and the search goes on.
     */
    public static List<ItemList> getItemLists(String itemIdName, List<ConfigItem> items) {
        ItemListsValue itemListsValue = null;
        Iterator<ConfigItem> iterator = items.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }

            ConfigItem mdmConfigItem = iterator.next();
            ItemValue itemValue = mdmConfigItem.getItemValue();

            if (mdmConfigItem.getItemId().equals(itemIdName)
                    && itemValue.getClass() == ItemListsValue.class) {
                itemListsValue = (ItemListsValue) itemValue;
                break;
            }
        }
        // Returns an immutable empty list when no item matched or the matched value holds no
        // ItemLists.
        if (itemListsValue == null || itemListsValue.getValue() == null) {
            return Collections.emptyList();
        }
        return itemListsValue.getValue().getItems();
    }

    /**
     * Matches the exact runtime class, so subclasses of these value types fall through. Numbers
     * and booleans are concatenated into decimal text, such as "42" or "true".
     */
    public static String getItemValueString(ConfigItem item) {
        String value = null;
        ItemValue itemValue = item.getItemValue();
        if (itemValue.getClass() == StringValue.class) {
            value = ((StringValue) itemValue).getValue();
        } else if (itemValue.getClass() == Base64Value.class) {
            value = ((Base64Value) itemValue).getValue();
        } else if (itemValue.getClass() == MultilineStringValue.class) {
            value = ((MultilineStringValue) itemValue).getValue();
        } else if (itemValue.getClass() == IntegerValue.class) {
            value = "" + ((IntegerValue) itemValue).getValue();
        } else if (itemValue.getClass() == LongValue.class) {
            value = "" + ((LongValue) itemValue).getValue();
        } else if (itemValue.getClass() == FloatValue.class) {
            value = "" + ((FloatValue) itemValue).getValue();
        } else if (itemValue.getClass() == ByteValue.class) {
            value = "" + ((ByteValue) itemValue).getValue();
        } else if (itemValue.getClass() == BooleanValue.class) {
            value = "" + ((BooleanValue) itemValue).isValue();
        } else if (itemValue.getClass() == BitMaskValue.class) {
            // Folds the booleans in order, most significant first. For [true, false, true] the
            // steps are 1, 2, 5, giving "5". Beyond 32 entries the earliest bits shift out of the
            // int.
            int resultMask = 0;
            for (Boolean value1 : ((BitMaskValue) itemValue).getValue()) {
                resultMask = (resultMask << 1) | (value1.booleanValue() ? 1 : 0);
            }
            value = "" + resultMask;
        } else if (itemValue.getClass() == StringListValue.class) {
            StringList stringList = ((StringListValue) itemValue).getValue();
            if (stringList != null) {
                // Joins with commas, for example ["a","b"] gives "a,b". A null StringList leaves
                // value null.
                value = StringUtils.join(stringList.getItem(), ",");
            }
        }
        // Unhandled types such as DateValue or the list types, and null inner values, end up as an
        // empty string rather than null.
        if (value != null) {
            return value;
        }
        return "";
    }

    /**
     * Recursively maps each item to a Bundle entry keyed by its id. Strings, Base64 text, string
     * lists, ints and booleans become plain entries, and nested lists become Bundles or Bundle
     * arrays. Every other value type (long, float, byte, multiline, date, bitmask) is logged and
     * left out.
     */
    public static Bundle getItemValuesToBundle(ItemList inItemList) {
        Bundle outputBundle = new Bundle();
        for (ConfigItem item : inItemList.getItem()) {
            Class<?> itemValueClass = item.getItemValue().getClass();

            if (itemValueClass == StringValue.class) {
                outputBundle.putString(item.getItemId(), ((StringValue) item.getItemValue()).getValue());
            } else if (itemValueClass == Base64Value.class) {
                outputBundle.putString(item.getItemId(), ((Base64Value) item.getItemValue()).getValue());
            } else if (itemValueClass == StringListValue.class) {
                StringListValue stringListValue = (StringListValue) item.getItemValue();
                // A string list with a null value adds no key at all.
                if (stringListValue.getValue() != null) {
                    List<String> stringList = stringListValue.getValue().getItem();
                    outputBundle.putStringArray(item.getItemId(), stringList.toArray(new String[stringList.size()]));
                }
            } else if (itemValueClass == IntegerValue.class) {
                outputBundle.putInt(item.getItemId(), ((IntegerValue) item.getItemValue()).getValue());
            } else if (itemValueClass == BooleanValue.class) {
                outputBundle.putBoolean(item.getItemId(), ((BooleanValue) item.getItemValue()).isValue());
            } else if (itemValueClass == ItemListValue.class) {
                ItemList itemList = ((ItemListValue) item.getItemValue()).getValue();

                // When the nested list starts with an ItemListsValue, each nested item becomes an
                // array of Bundles stored under the outer item's id. Several such nested items
                // therefore overwrite one another, and the last one wins.
                if (firstItemIsListsValue(itemList)) {
                    for (ConfigItem configItem : itemList.getItem()) {
                        ItemValue itemValue = configItem.getItemValue();

                        if (itemValue instanceof ItemListsValue) {
                            List<ItemList> itemLists = ((ItemListsValue) itemValue).getValue().getItems();
                            Parcelable[] bundles = new Parcelable[itemLists.size()];

                            for (int i = 0; i < itemLists.size(); i++) {
                                bundles[i] = getItemValuesToBundle(itemLists.get(i));
                            }
                            outputBundle.putParcelableArray(item.getItemId(), bundles);
                        } else {
                            // Nested items of any other type are logged and skipped; the loop
                            // continues with the next item.
                            logger.log(ReportLogger.warningLevel, BDMIUtils.class, "Invalid type received under ItemListValue: " + (itemValue == null ? null : itemValue.getClass()));
                        }
                    }
                } else {
                    // Otherwise the nested list becomes a single child Bundle under the item's id.
                    outputBundle.putBundle(item.getItemId(), getItemValuesToBundle(itemList));
                }

            } else if (itemValueClass == ItemListsValue.class) {
                // Only the first ItemList is converted; any extra lists are ignored after a
                // warning.
                List<ItemList> itemList = ((ItemListsValue) item.getItemValue()).getValue().getItems();

                if (itemList.size() >= 1) {
                    outputBundle.putBundle(item.getItemId(), getItemValuesToBundle(itemList.get(0)));

                    if (itemList.size() > 1) {
                        logger.log(ReportLogger.warningLevel, BDMIUtils.class, "ItemListsValue contains more then one item - extra values will be ignored");
                    }
                } else {
                    // An empty ItemLists still records the key, with a null Bundle as its value.
                    outputBundle.putBundle(item.getItemId(), null);
                }

            } else {
                logger.log(ReportLogger.warningLevel, BDMIUtils.class, "Invalid type received: " + itemValueClass);
            }
        }
        return outputBundle;
    }

    /**
     * Builds a new XML Persister on each call, with an indent of 1 in the output format.
     */
    public static Serializer getSerializer() {
        return new Persister(new Format(1));
    }

    // Logs the payload in pieces of 2048 characters.
    private static void logInChunks(Class<?> fromClass, String payload) {
        // chunkSize is used as the exclusive end index of the current chunk. For a length of 5000,
        // the chunks logged are [0,2048), [2048,4096) and then the tail [4096,5000).
        int stringFirst = 0;
        int chunkSize = 2048;
        while (chunkSize < payload.length()) {
            logger.log(ReportLogger.verboseLevel, fromClass, payload.substring(stringFirst, chunkSize));
            stringFirst += 2048;
            chunkSize += 2048;
        }
        // Logs the remaining tail. If the length is exactly 4096, the tail is [2048,4096). An
        // empty payload logs nothing.
        if (stringFirst != payload.length()) {
            logger.log(ReportLogger.verboseLevel, fromClass, payload.substring(stringFirst));
        }
    }

    /**
     * Static synchronized, so this read takes the same BDMIUtils.class lock as the setter.
     */
    public static synchronized boolean isWiping() {
        return wiping;
    }

    public static synchronized void setIsWiping(boolean state) {
        // Re-enters the class lock the method already holds. The log line and the assignment
        // happen under that one lock.
        synchronized (BDMIUtils.class) {
            logger.log(ReportLogger.infoLevel, BDMIUtils.class, "Set IsWiping: " + state);
            wiping = state;
        }
    }

    public static synchronized boolean isReEnrol() {
        return reEnrol;
    }

    public static synchronized void setIsReEnrol(boolean state) {
        synchronized (BDMIUtils.class) {
            logger.log(ReportLogger.infoLevel, BDMIUtils.class, "Set IsReEnrol: " + state);
            reEnrol = state;
        }
    }

    /**
     * Replaces whatever value the item had with a plain StringValue, whatever the type was before.
     */
    public static void setItemValue(ConfigItem item, String value) {
        StringValue val = new StringValue();
        val.setValue(value);
        item.setItemValue(val);
    }

    public static void logPayload(String dir, Class<?> clazz, String payload) {
        // Checked first so the costly regex passes run only when verbose output will be written.
        if (logger.isLoggable(ReportLogger.verboseLevel)) {
            // Each reluctant (.*?) stops at the nearest closing tag, and replaceAll masks every
            // occurrence. The itemId patterns mask the value only when the itemId, stringValue and
            // value tags sit directly next to each other.
            String hiddenPayload = payload
                    .replaceAll("<icon>(.*?)</icon>", "<icon>******</icon>")
                    .replaceAll("<password>(.*?)</password>", "<password>******</password>")
                    .replaceAll("<token>(.*?)</token>", "<token>******</token>")
                    .replaceAll("<sharedSecret>(.*?)</sharedSecret>", "<sharedSecret>******</sharedSecret>")
                    .replaceAll("<password>(.*?)</password>", "<password>******</password>")
                    .replaceAll("<rootCertificate>(.*?)</rootCertificate>", "<rootCertificate>******</rootCertificate>")
                    .replaceAll("<clientCertificateChain><item>(.*?)</item>", "<clientCertificateChain><item>******</item>")
                    .replaceAll("<itemId>configuration.comm.url.ssam</itemId><stringValue><value>(.*?)</value>",
                            "<itemId>configuration.comm.url.ssam</itemId><stringValue><value>******</value>")
                    .replaceAll("<itemId>bcp_cert</itemId><stringValue><value>(.*?)</value>",
                            "<itemId>bcp_cert</itemId><stringValue><value>******</value>")
                    .replaceAll("<itemId>bcp_password</itemId><stringValue><value>(.*?)</value>",
                            "<itemId>bcp_password</itemId><stringValue><value>******</value>")
                    .replaceAll("<itemId>proxy.manual.password</itemId><stringValue><value>(.*?)</value>",
                            "<itemId>proxy.manual.password</itemId><stringValue><value>******</value>")
                    .replaceAll("<itemId>elm.key</itemId><stringValue><value>(.*?)</value>",
                            "<itemId>elm.key</itemId><stringValue><value>******</value>");
            // The dir prefix is prepended before chunking, so it counts toward the first 2048
            // characters.
            logInChunks(clazz, dir + hiddenPayload);
        }
    }
}
