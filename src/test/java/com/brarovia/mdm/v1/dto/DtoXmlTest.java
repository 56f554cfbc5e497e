package com.brarovia.mdm.v1.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrobex.emalib.util.BDMIUtils;

import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The client's protocol objects written to and read from XML with the program's serializer.
 */
@RunWith(RobolectricTestRunner.class)
public class DtoXmlTest {

    private static String write(Object dto) throws Exception {
        StringWriter writer = new StringWriter();
        BDMIUtils.getSerializer().write(dto, writer);
        return writer.toString();
    }

    @Test
    public void deviceStatusItemsRoundTrip() throws Exception {
        DeviceStatus status = new DeviceStatus();
        status.getItem().add(BDMIUtils.createConfigItem("device.password.state", true));
        status.getItem().add(BDMIUtils.createConfigItem("device.network.current", "Carrier"));
        status.getItem().add(BDMIUtils.createConfigItem("device.batterylevel", 42));

        String xml = write(status);
        assertTrue(xml, xml.startsWith("<deviceStatus"));

        DeviceStatus read = BDMIUtils.getSerializer().read(DeviceStatus.class, xml);
        assertEquals(3, read.getItem().size());
        assertEquals("device.password.state", read.getItem().get(0).getItemId());
        assertEquals("true", BDMIUtils.getItemValueString(read.getItem().get(0)));
        assertEquals(StringValue.class, read.getItem().get(1).getItemValue().getClass());
        assertEquals("Carrier", BDMIUtils.getItemValueString(read.getItem().get(1)));
        assertEquals("42", BDMIUtils.getItemValueString(read.getItem().get(2)));
    }

    @Test
    public void configGroupsKeepTheirItems() throws Exception {
        ConfigGroupList groups = new ConfigGroupList();
        ConfigGroup group = new ConfigGroup();
        group.setGroupId("com.example.app");
        ItemList items = new ItemList();
        items.getItem().add(BDMIUtils.createConfigItem("versionName", "1.2"));
        group.setItems(items);
        groups.getGroup().add(group);

        ConfigGroupList read = BDMIUtils.getSerializer().read(ConfigGroupList.class, write(groups));
        assertEquals(1, read.getGroup().size());
        assertEquals("com.example.app", read.getGroup().get(0).getGroupId());
        assertEquals("1.2", BDMIUtils.findItemListValue("versionName", read.getGroup().get(0).getItems()));
    }

    @Test
    public void emptyListsAreOptional() throws Exception {
        ConfigGroupList read = BDMIUtils.getSerializer().read(ConfigGroupList.class, write(new ConfigGroupList()));
        assertTrue(read.getGroup().isEmpty());
        HardwareInfo info = BDMIUtils.getSerializer().read(HardwareInfo.class, "<hardwareInfo/>");
        assertTrue(info.getItem().isEmpty());
    }
}
