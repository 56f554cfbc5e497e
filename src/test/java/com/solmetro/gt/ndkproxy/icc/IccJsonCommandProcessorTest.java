package com.solmetro.gt.ndkproxy.icc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmetro.gt.icc.BundleKeys;
import com.solmetro.gt.icc.GTBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ICC messages are JSON: a request, a response and an error are built on one side and parsed back
 * into boxes on the other.
 */
@RunWith(RobolectricTestRunner.class)
public class IccJsonCommandProcessorTest {

    private final GTBox<String> serviceId = new GTBox<>(null);
    private final GTBox<String> requestId = new GTBox<>(null);
    private final GTBox<String> version = new GTBox<>(null);
    private final GTBox<String> message = new GTBox<>(null);
    private final GTBox<String> method = new GTBox<>(null);
    private final GTBox<Object> data = new GTBox<>(null);
    private final GTBox<Integer> code = new GTBox<>(Integer.MIN_VALUE);
    private final GTBox<Boolean> custom = new GTBox<>(Boolean.TRUE);

    private boolean parse(String json) throws Exception {
        return IccJsonCommandProcessor.parseMessageObject(json, serviceId, requestId, version, message, method,
                data, code, custom);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void requestBuiltOnOneSideIsParsedOnTheOther() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("file", new byte[] {1, 2, 3});
        params.put("name", "doc");
        ArrayList<Object> list = new ArrayList<>();
        list.add(7);
        list.add(BundleKeys.getNullBundleKeys());
        params.put("list", list);

        String json = IccJsonCommandProcessor.constructICCRequestJson("req-1", "com.example.svc", "1.0.0", "open",
                params).toString();

        assertTrue(parse(json));
        assertEquals("com.example.svc", serviceId.getValue());
        assertEquals("req-1", requestId.getValue());
        assertEquals("1.0.0", version.getValue());
        assertEquals("open", method.getValue());
        Map<String, Object> parsed = (Map<String, Object>) data.getValue();
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) parsed.get("file"));
        assertEquals("doc", parsed.get("name"));
        ArrayList<Object> parsedList = (ArrayList<Object>) parsed.get("list");
        assertEquals(7, parsedList.get(0));
        // A null inside an array comes back as a plain null.
        assertNull(parsedList.get(1));
        assertEquals(Integer.MIN_VALUE, (int) code.getValue());
    }

    @Test
    public void errorAndResponseRepliesAreTold() throws Exception {
        assertTrue(parse(IccJsonCommandProcessor.constructICCErrorJson("req-2", 503, false, "busy", "retry later").toString()));
        assertEquals("req-2", requestId.getValue());
        assertEquals(503, (int) code.getValue());
        assertFalse(custom.getValue());
        assertEquals("busy", message.getValue());
        assertEquals("retry later", data.getValue());
        assertNull(serviceId.getValue());

        assertTrue(parse(IccJsonCommandProcessor.constructICCResponseJson("req-3", "done").toString()));
        assertEquals("req-3", requestId.getValue());
        assertEquals("done", data.getValue());
    }

    @Test
    public void messageWithoutIdIsRejectedAndWrongTypesLeaveBoxesAlone() throws Exception {
        assertFalse(parse("{\"result\": 1}"));

        assertTrue(parse("{\"service-id\": \"svc\", \"id\": 5, \"version\": 2}"));
        assertEquals("svc", serviceId.getValue());
        assertNull(requestId.getValue());
        assertNull(version.getValue());
    }
}
