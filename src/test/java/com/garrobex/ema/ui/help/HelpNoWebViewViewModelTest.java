package com.garrobex.ema.ui.help;

import static start.HostLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.uiservicecontract.BugReportStateData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;
import logging.ReportLogger;

/**
 * The help screen's model over the bound EMAService, whose state job answers the activation state stored in the
 * DB and whose bug report job gathers the logs: the report item needs full activation outside Knox workspace-only
 * mode.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpNoWebViewViewModelTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    private HelpNoWebViewViewModel bind(String activationType, ActivationState currentState) {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType(activationType);
        directBoot.setActivationStatus(currentState);
        db.saveProfile(directBoot);
        HelpNoWebViewViewModel model = new HelpNoWebViewViewModel(app);
        idleUntil(() -> model.getHelpResult().getValue() != null
                && model.getHelpResult().getValue().getState() != AsyncResult.State.IN_PROGRESS);
        return model;
    }

    /** The client's log as ReportLogger wrote it so far (not the handler's lock file, which goes when it closes). */
    private static String log() {
        StringBuilder text = new StringBuilder();
        for (File file : ReportLogger.getInstance().getLogDirectory().listFiles()) {
            if (file.getName().endsWith(".lck")) {
                continue;
            }
            try {
                text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return text.toString();
    }

    private Bundle flags(HelpNoWebViewViewModel model) {
        AsyncResult<Bundle> result = model.getHelpResult().getValue();
        assertTrue(result.isSuccess());
        return result.getData();
    }

    @Test
    public void reportItemOnlyWhenActivatedOutsideKnoxWorkspaceOnly() {
        Bundle activated = flags(bind("AFW_FULL_CONTROL", ActivationState.ACTIVATED));
        assertTrue(activated.getBoolean(HelpNoWebViewViewModel.SHOW_REPORT_ITEM_KEY));
        assertFalse(activated.getBoolean(HelpNoWebViewViewModel.NON_MDM_ACTIVATION_KEY));

        assertFalse(flags(bind("KNOX_WORK_SPACE_ONLY", ActivationState.ACTIVATED)).getBoolean(HelpNoWebViewViewModel.SHOW_REPORT_ITEM_KEY));
        assertFalse(flags(bind("AFW_FULL_CONTROL", ActivationState.NOT_ACTIVATED)).getBoolean(HelpNoWebViewViewModel.SHOW_REPORT_ITEM_KEY));
        assertTrue(flags(bind("NON_MDM_BB2FA", ActivationState.ACTIVATED)).getBoolean(HelpNoWebViewViewModel.NON_MDM_ACTIVATION_KEY));
    }

    /**
     * On an activated work profile without GD, the service's job archives the client's logs in the cache and hands them over through the file
     * provider; the share's end is reported, and the response job, given no share result, only logs it.
     */
    @Test
    public void bugReportDeliversLogsThenSharingIsReported() {
        HelpNoWebViewViewModel model = bind("AFW_USER_PRIVACY", ActivationState.ACTIVATED);
        model.requestBugReport();
        idleUntil(() -> model.getBugReportState().getValue() != null
                && model.getBugReportState().getValue().getState() != AsyncResult.State.IN_PROGRESS);

        BugReportStateData report = model.getBugReportState().getValue().getData();
        assertTrue(report.isSendLogs());
        assertEquals("content", report.getAttachment().getScheme());
        assertEquals("com.brarovia.mobilefusion.client.fileprovider", report.getAttachment().getAuthority());

        model.notifyShareFinished();
        idleUntil(() -> log().contains("Bug report not shared: null"));
        assertTrue(log().contains("Bug report not shared: null"));
    }
}
