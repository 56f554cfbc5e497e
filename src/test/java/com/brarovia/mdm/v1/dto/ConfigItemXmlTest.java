package com.brarovia.mdm.v1.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrobex.emalib.util.BDMIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.io.StringWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigItemXmlTest {

    @Test
    public void configGroupKeepsItemValueTypesThroughXml() throws Exception {
        ItemList nested = new ItemList();
        nested.getItem().add(BDMIUtils.createConfigItem("inner", true));
        ConfigGroup group = new ConfigGroup();
        group.setGroupId("email");
        group.setItems(new ItemList());
        group.getItems().getItem().add(BDMIUtils.createConfigItem("host", "mail.example.com"));
        group.getItems().getItem().add(BDMIUtils.createConfigItem("port", 993));
        group.getItems().getItem().add(BDMIUtils.createConfigItem("nested", nested));

        StringWriter xml = new StringWriter();
        new Persister().write(group, xml);
        ConfigGroup read = new Persister().read(ConfigGroup.class, xml.toString());
        // The element names the server uses for each value type.
        assertTrue(xml.toString(), xml.toString().contains("<integerValue>"));

        List<ConfigItem> items = read.getItems().getItem();
        assertEquals("email", read.getGroupId());
        assertEquals(3, items.size());
        assertTrue(items.get(0).getItemValue() instanceof StringValue);
        assertEquals("mail.example.com", BDMIUtils.getItemValueString(items.get(0)));
        assertTrue(items.get(1).getItemValue() instanceof IntegerValue);
        assertEquals("993", BDMIUtils.getItemValueString(items.get(1)));
        List<ConfigItem> inner = BDMIUtils.getItemListItems(items.get(2));
        assertEquals("inner", inner.get(0).getItemId());
        assertEquals("true", BDMIUtils.getItemValueString(inner.get(0)));
    }
}
