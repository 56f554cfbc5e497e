package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * One configuration property: an id and a typed value.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "configItem")
public class ConfigItem {

    @Element(name = "itemId", required = false)
    protected String itemId;
    @ElementUnion({@Element(name = "stringValue", type = StringValue.class), @Element(name = "integerValue", type = IntegerValue.class), @Element(name = "longValue", type = LongValue.class), @Element(name = "floatValue", type = FloatValue.class), @Element(name = "byteValue", type = ByteValue.class), @Element(name = "booleanValue", type = BooleanValue.class), @Element(name = "dateValue", type = DateValue.class), @Element(name = "base64Value", type = Base64Value.class), @Element(name = "multilineStringValue", type = MultilineStringValue.class), @Element(name = "bitMaskValue", type = BitMaskValue.class), @Element(name = "stringListValue", type = StringListValue.class), @Element(name = "itemListValue", type = ItemListValue.class), @Element(name = "itemListsValue", type = ItemListsValue.class), @Element(name = "l10NMessage", type = L10NMessage.class), @Element(name = "l10NMessagesValue", type = L10NMessagesValue.class)})
    protected ItemValue itemValue;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String value) {
        this.itemId = value;
    }

    public ItemValue getItemValue() {
        return itemValue;
    }

    public void setItemValue(ItemValue value) {
        this.itemValue = value;
    }
}
