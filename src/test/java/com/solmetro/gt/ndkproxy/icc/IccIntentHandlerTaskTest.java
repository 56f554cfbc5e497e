package com.solmetro.gt.ndkproxy.icc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.IccProtocol;
import com.solmetro.gt.icc.IccVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The receiving side of ICC: only gdicc URLs naming a known command, with parameters that parse,
 * addressed to the receiving class, are messages; from V2_5 a message must carry the sender's
 * identity item. Anything else is dropped before it reaches the IccManager (none is created here:
 * its service thread runs the native GTInit, so a message let through would throw).
 */
@RunWith(RobolectricTestRunner.class)
public class IccIntentHandlerTaskTest {
    private static final ComponentName RECEIVER = new ComponentName("com.example.me", IccActivity.class.getName());

    private static Intent received(String url) {
        return IccProtocol.constructIntent().setData(Uri.parse(url))
                .putExtra(Intent.EXTRA_BCC, IccActivity.class.getName())
                .putExtra(Intent.EXTRA_CC, "com.example.sender");
    }

    private static String url(IccVersion version) {
        return IccProtocol.constructIccURL("com.example.me", "sc2", IccCommand.CON_REQ, version,
                Collections.singletonMap("authorize", true));
    }

    @Test
    public void foreignOrMalformedMessagesAreRefusedByTheParser() {
        assertEquals(IccCommand.CON_REQ, IccProtocol.getIntentICCCommandType(Uri.parse(url(IccVersion.V1))));
        assertNull(IccProtocol.getIntentICCCommandType(Uri.parse(url(IccVersion.V1).replace("gdicc:", "https:"))));
        assertNull(IccProtocol.getIntentICCCommandType(Uri.parse("gdicc://SELF_DESTRUCT?id=sc2")));
        assertNull(IccProtocol.getIntentICCCommandType(Uri.parse("gdicc:CON_REQ")));
        assertNull(IccProtocol.onReceivedIntent(received("gdicc://CON_REQ?id=sc2&params=%7Bnot-json"), RECEIVER));
        assertNull(IccProtocol.onReceivedIntent(received(url(IccVersion.V1))
                .putExtra(Intent.EXTRA_BCC, "com.example.Other"), RECEIVER));
    }

    @Test
    public void messagesThatAreNotIccOrLackTheSenderIdentityFromV25AreDroppedBeforeTheManager() {
        new IccIntentHandlerTask(received("https://CON_REQ?id=sc2"), null, RECEIVER, null, null).run();
        new IccIntentHandlerTask(received(url(IccVersion.V1)).putExtra(Intent.EXTRA_BCC, "com.example.Other"), null,
                RECEIVER, null, null).run();
        // V2_5 without the identity PendingIntent: the EXTRA_CC sender name alone is not trusted.
        new IccIntentHandlerTask(received(url(IccVersion.V2_5)), null, RECEIVER, null, null).run();
        new IccIntentHandlerTask(received(url(IccVersion.V2_6)).putExtra("GD_ICC_SYSTEM_BUNDLE", new Bundle()), null,
                RECEIVER, null, null).run();
    }
}
