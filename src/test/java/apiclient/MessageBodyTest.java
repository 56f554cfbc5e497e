package apiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appinfo.AppInfoList;
import appinfo.NumberedName;

/** Response bodies are read through the converter registered for the exact class and content type. */
@RunWith(RobolectricTestRunner.class)
public class MessageBodyTest {

    @Test
    public void customizationBodyIsNoErrorAndErrorBodyIsOne() {
        MessageBody customization = new MessageBody(ContentType.JSON,
                "{\"IconCustomization\":{\"enable\":true,\"images\":[{\"name\":\"mail\",\"timeStamp\":5}]}}");
        assertNull(customization.deserialize(NumberedName.class));
        AppInfoList data = customization.deserialize(AppInfoList.class);
        assertTrue(data.isEnabled());
        assertEquals(1, data.getInfos().size());

        MessageBody error = new MessageBody(ContentType.JSON, "{\"error\":{\"code\":403,\"name\":\"Forbidden\"}}");
        assertNotNull(error.deserialize(NumberedName.class));
    }

    @Test
    public void classWithoutConverterForTheContentTypeIsRefused() {
        try {
            new MessageBody(ContentType.IMAGE, "{}").deserialize(NumberedName.class);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("No serializer for class NumberedName"));
        }
    }
}
