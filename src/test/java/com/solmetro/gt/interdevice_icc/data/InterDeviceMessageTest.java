package com.solmetro.gt.interdevice_icc.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmetro.gt.interdevice_icc.InterDeviceUtils;
import com.solmetro.gt.ndkproxy.icc.IccJsonCommandProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Inter-device ICC messages: built as ICC JSON, parsed back into a message's parameters and told apart as
 * request, response or error, and addressed to an app on a wear device. The send and receive tasks and the
 * connection that encrypts the body (GTContainerCrypto: native CCM and DH key) are not in the build.
 */
@RunWith(RobolectricTestRunner.class)
public class InterDeviceMessageTest {

    private static InterDeviceDataMessage.MessageType typeOf(String json) throws Exception {
        InterDeviceDataMessage.MessageParameters parameters = new InterDeviceDataMessage.MessageParameters();
        IccJsonCommandProcessor.parseMessageObject(json, parameters.mServiceID, parameters.mRequestID,
                parameters.mVersion, parameters.mMessage, parameters.mMethod, parameters.mParamsHolder,
                parameters.mCode, parameters.mCustomCode);
        InterDeviceMessageHolder holder = new InterDeviceMessageHolder();
        holder.setMessageParameters(parameters);
        return holder.getMessageType();
    }

    @Test
    public void builtMessagesAreToldApartWhenParsedBackAndAddressedToAWearDevice() throws Exception {
        assertEquals(InterDeviceDataMessage.MessageType.ERequest, typeOf(IccJsonCommandProcessor
                .constructICCRequestJson("r1", "com.example.service.sync", "1.0.0", "pull", null).toString()));
        assertEquals(InterDeviceDataMessage.MessageType.EResponse, typeOf(IccJsonCommandProcessor
                .constructICCResponseJson("r1", "done").toString()));
        assertEquals(InterDeviceDataMessage.MessageType.EError, typeOf(IccJsonCommandProcessor
                .constructICCErrorJson("r1", 0, false, "refused", null).toString()));

        String node = InterDeviceUtils.createSpecificNodeGDWearAddress("com.example.app", "node-7");
        assertTrue(InterDeviceUtils.isInterDeviceAddress(node));
        assertEquals("node-7", InterDeviceUtils.getNodeID(node));
        assertNull(InterDeviceUtils.getNodeID(InterDeviceUtils.createGenericAddress("com.example.app")));
        assertFalse(InterDeviceUtils.isInterDeviceAddress("com.example.app"));
    }
}
