package com.garrobex.ema.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.uiservicecontract.BugReportStateData;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The help screen's model over a bound service that answers the activation state and the bug
 * report request: the report item needs full activation outside Knox workspace-only mode.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpNoWebViewViewModelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    private HelpNoWebViewViewModel bind(String activationType, String currentState) {
        Bundle state = new Bundle();
        state.putString("ActivationState_IActivationType", activationType);
        state.putString("ActivationState_CurrentState", currentState);
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    calls.add(method.getName());
                    Bundle reply = new Bundle();
                    if (method.getName().equals("fetchData")) {
                        reply.putBundle(StateKey.ACTIVATION_STATE.name(), state);
                        ((ResultReceiver) args[1]).send(0, reply);
                    } else if (method.getName().equals("sendBugReport")) {
                        reply.putParcelable("ReportBundle", new BugReportStateData(true, Uri.parse("file:///logs")));
                        ((ResultReceiver) args[0]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        HelpNoWebViewViewModel model = new HelpNoWebViewViewModel(app);
        shadowOf(Looper.getMainLooper()).idle();
        return model;
    }

    private Bundle flags(HelpNoWebViewViewModel model) {
        AsyncResult<Bundle> result = model.getHelpResult().getValue();
        assertTrue(result.isSuccess());
        return result.getData();
    }

    @Test
    public void reportItemOnlyWhenActivatedOutsideKnoxWorkspaceOnly() {
        Bundle activated = flags(bind("AFW_FULL_CONTROL", "ACTIVATED"));
        assertTrue(activated.getBoolean(HelpNoWebViewViewModel.SHOW_REPORT_ITEM_KEY));
        assertFalse(activated.getBoolean(HelpNoWebViewViewModel.NON_MDM_ACTIVATION_KEY));

        assertFalse(flags(bind("KNOX_WORK_SPACE_ONLY", "ACTIVATED")).getBoolean(HelpNoWebViewViewModel.SHOW_REPORT_ITEM_KEY));
        assertFalse(flags(bind("AFW_FULL_CONTROL", "NOT_ACTIVATED")).getBoolean(HelpNoWebViewViewModel.SHOW_REPORT_ITEM_KEY));
        assertTrue(flags(bind("NON_MDM_BB2FA", "ACTIVATED")).getBoolean(HelpNoWebViewViewModel.NON_MDM_ACTIVATION_KEY));
    }

    @Test
    public void bugReportDeliversLogsThenSharingIsReported() {
        HelpNoWebViewViewModel model = bind("AFW_FULL_CONTROL", "ACTIVATED");
        model.requestBugReport();
        shadowOf(Looper.getMainLooper()).idle();

        BugReportStateData report = model.getBugReportState().getValue().getData();
        assertTrue(report.isSendLogs());
        assertEquals(Uri.parse("file:///logs"), report.getAttachment());

        model.notifyShareFinished();
        assertEquals("bugReportShared", calls.get(calls.size() - 1));
    }
}
