/*
 * Wraps single long, int, float, boolean and string values in their typed value objects, pairs
 * each with an item id as a ConfigItem and appends it to an ItemList, so subclasses such as the
 * hardware collector can fill a report from these helpers. It also turns a report object into
 * UTF-8 XML text and decodes Base64 text, keeping no state besides the logger.
 */
package deviceinfo;

import android.text.TextUtils;
import android.util.Base64;

import app.device2.Utils;

import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.BooleanValue;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.FloatValue;
import com.brarovia.mdm.v1.dto.IntegerValue;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.ItemValue;
import com.brarovia.mdm.v1.dto.LongValue;
import com.brarovia.mdm.v1.dto.StringValue;

import logging.ReportLogger;

import x1.XmlPayloadUtils;

public class ConfigItemBuilder {

    private final ReportLogger logger = ReportLogger.getInstance();

    protected ConfigItemBuilder() {}

    /**
     * Every typed builder below ends here, so each ConfigItem carries exactly one id and one value
     * object.
     */
    private ConfigItem buildItem(final String itemId, final ItemValue value) {

        final ConfigItem configItem = new ConfigItem();
        configItem.setItemId(itemId);
        configItem.setItemValue(value);

        return configItem;
    }

    protected ConfigItem buildLongItem(final String itemId, final long itemValue) {
        final LongValue value = new LongValue();
        value.setValue(itemValue);

        return buildItem(itemId, value);
    }

    protected ConfigItem buildIntItem(final String itemId, final int itemValue) {
        final IntegerValue value = new IntegerValue();
        value.setValue(itemValue);

        return buildItem(itemId, value);
    }

    /**
     * Yields an empty string both for a null object and when XML conversion throws (the exception
     * is only logged), so callers see failure as empty text rather than as an error.
     */
    protected String valueToString(final Object obj) {
        String result = "";

        try {
            if (obj != null) {
                result = XmlPayloadUtils.toXmlUtf8(obj);
            }
        } catch (final Exception e) {
            logger.logException(e);
        }

        return result;
    }

    protected ConfigItem buildFloatItem(final String itemId, final float itemValue) {
        final FloatValue value = new FloatValue();
        value.setValue(itemValue);

        return buildItem(itemId, value);
    }

    protected void addItem(final ItemList itemList, final ConfigItem configItem) {
        // Appends to the list returned by getItem() with no check for an existing id, so calling
        // it twice with the same id reports that id twice.
        itemList.getItem().add(configItem);
    }

    protected String decodeString(String itemValueEncoded) {
        // The raw bytes pass through Utils.interleave before Base64 decoding; a null argument
        // throws, and input that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException.
        final byte[] decodedValue = Base64.decode(Utils.interleave(itemValueEncoded.getBytes()), Base64.DEFAULT);
        return new String(decodedValue);
    }

    protected ConfigItem buildBooleanItem(final String itemId, final boolean itemValue) {
        final BooleanValue value = new BooleanValue();
        value.setValue(itemValue);

        return buildItem(itemId, value);
    }

    protected void addItemIfPresent(final ItemList itemList, final String itemId, final String itemValue,
                                    final boolean allowEmpty) {

        // The id must be non-empty, and the value may be null or empty only when allowEmpty is
        // true; for example ("device.imei", null, true) adds an item while ("device.imei", "",
        // false) adds nothing.
        if (!TextUtils.isEmpty(itemId) && (allowEmpty || !TextUtils.isEmpty(itemValue))) {
            addItem(itemList, BDMIUtils.createConfigItem(itemId, itemValue));
        }
    }

    protected void addItemIfNotEmpty(final ItemList itemList, final String itemId, final String itemValue) {
        addItemIfPresent(itemList, itemId, itemValue, false);
    }

    protected ConfigItem buildStringItem(final String itemId, final String itemValue) {
        final StringValue value = new StringValue();
        value.setValue(itemValue);

        return buildItem(itemId, value);
    }
}
