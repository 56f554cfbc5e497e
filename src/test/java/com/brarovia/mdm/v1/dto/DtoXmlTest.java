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
        assertEquals(BooleanValue.class, read.getItem().get(0).getItemValue().getClass());
        assertEquals(StringValue.class, read.getItem().get(1).getItemValue().getClass());
        assertEquals("Carrier", BDMIUtils.getItemValueString(read.getItem().get(1)));
        assertEquals("42", BDMIUtils.getItemValueString(read.getItem().get(2)));
    }

    @Test
    public void emptyListsAreOptional() throws Exception {
        ConfigGroupList groups = new ConfigGroupList();
        ConfigGroupList read = BDMIUtils.getSerializer().read(ConfigGroupList.class, write(groups));
        assertTrue(read.getGroup().isEmpty());
        HardwareInfo info = BDMIUtils.getSerializer().read(HardwareInfo.class, "<hardwareInfo/>");
        assertTrue(info.getItem().isEmpty());
    }
}
