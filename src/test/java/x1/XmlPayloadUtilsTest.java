package x1;

import static org.junit.Assert.assertEquals;

import com.brarovia.mdm.v1.dto.ItemList;
import com.garrobex.emalib.util.BDMIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlPayloadUtilsTest {

    @Test
    public void outboundPayloadKeepsCharactersBeyondTheBasicPlane() {
        // An app label with an emoji, as the application inventory sends it.
        ItemList items = new ItemList();
        items.getItem().add(BDMIUtils.createConfigItem("name", "Chat \uD83D\uDCAC"));

        ItemList sent = XmlPayloadUtils.fromXml(ItemList.class, XmlPayloadUtils.toXml(items));
        assertEquals("Chat \uD83D\uDCAC", BDMIUtils.findItemListValue("name", sent));
    }

    @Test
    public void anEntityThatTheServerEscapedTwiceIsReadOnce() {
        ItemList items = new ItemList();
        items.getItem().add(BDMIUtils.createConfigItem("name", "a < b"));
        // The server escapes the entity once more, so "&lt;" arrives as "&amp;lt;".
        String payload = XmlPayloadUtils.toXml(items).replace("&lt;", "&amp;lt;");

        ItemList received = XmlPayloadUtils.fromXml(ItemList.class, payload);
        assertEquals("a < b", BDMIUtils.findItemListValue("name", received));
    }
}
