package com.garrobex.bis.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.analytics.analyticsengine.AnalyticsResponse;
import com.garrobex.analytics.analyticsengine.EventType;
import com.solmetro.gd.request.handlers.RequestManager;

import analytics.AnalyticsManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GD analytics: adoption and lifecycle events go through BlackberryAnalyticsCommon to the analytics engine's
 * request manager, which writes them to the historical file on flush. The engine is set up by the GD
 * runtime's native initialization (AnalyticsTasks); here the request manager is handed over as it would be.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        BlackberryAnalyticsCommon.getInstance().setAnalyticsEngine(null);
        BlackberryAnalyticsCommon.initialized = false;
    }

    private static void initialize(RequestManager engine) {
        BlackberryAnalyticsCommon.getInstance().setAnalyticsEngine(engine);
        BlackberryAnalyticsCommon.initialized = true;
    }

    @Test
    public void eventsAreRefusedUntilInitializedThenWrittenToTheHistoricalFileOnFlush() throws Exception {
        assertEquals(AnalyticsResponse.ANALYTICS_NOT_INITIALIZED, AnalyticsManager.logEvent());
        assertFalse(AnalyticsManager.isEnabled());

        File historical = new File(folder.getRoot(), "historical.json");
        initialize(new RequestManager(historical));
        assertEquals(AnalyticsResponse.RECORD_SUCCESS,
                AnalyticsManager.process(EventType.ADOPTION_EVENT, "export", "{\"format\":\"pdf\"}"));
        BlackberryAnalyticsCommon.getInstance().recordEvent("LAUNCH");
        assertFalse(historical.exists());

        BlackberryAnalyticsCommon.getInstance().flush();

        List<String> lines = Files.readAllLines(historical.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        JSONObject adoption = new JSONObject(lines.get(0));
        assertEquals("AE", adoption.getString("label"));
        assertEquals("export", adoption.getString("name"));
        assertEquals("{\"format\":\"pdf\"}", adoption.getString("value"));
        assertEquals("LAUNCH", new JSONObject(lines.get(1)).getString("label"));

        // flushed records are not written again
        BlackberryAnalyticsCommon.getInstance().flush();
        assertEquals(2, Files.readAllLines(historical.toPath(), StandardCharsets.UTF_8).size());
    }

    @Test
    public void invalidEventsAreRefusedAndAFailedWriteKeepsTheRecordsForTheNextFlush() throws Exception {
        File directory = new File(folder.getRoot(), "later");
        File historical = new File(directory, "historical.json");
        initialize(new RequestManager(historical));

        assertEquals(AnalyticsResponse.INVALID_EVENT, AnalyticsManager.process(null, "export", null));
        assertEquals(AnalyticsResponse.INVALID_EVENT, AnalyticsManager.process(EventType.FEATURE_ACTIVE, "export", null));
        assertEquals(AnalyticsResponse.INVALID_FEATURE_NAME, AnalyticsManager.process(EventType.ADOPTION_EVENT, " ", null));
        assertEquals(AnalyticsResponse.LIMIT_EXCEEDED, AnalyticsManager.process(EventType.ADOPTION_EVENT,
                "x123456789x123456789x123456789x123456789x123456789x", null));
        assertEquals(AnalyticsResponse.RECORD_SUCCESS, AnalyticsManager.process(EventType.ADOPTION_EVENT,
                "x123456789x123456789x123456789x123456789x123456789", null));

        BlackberryAnalyticsCommon.getInstance().flush();
        assertFalse(historical.exists());

        assertTrue(directory.mkdir());
        BlackberryAnalyticsCommon.getInstance().flush();
        assertEquals(1, Files.readAllLines(historical.toPath(), StandardCharsets.UTF_8).size());
    }
}
