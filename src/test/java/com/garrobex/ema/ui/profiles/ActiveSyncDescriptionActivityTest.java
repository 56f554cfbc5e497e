package com.garrobex.ema.ui.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import com.garrobex.ema.service.persistence.ActiveSyncProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EmailProfile;
import state.ActivationState;

/**
 * The email profile description that the profiles screen opens: it asks the bound service for
 * ACTIVE_SYNC_DESCR_STATE of the profile it was given and is titled by the profile's type.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveSyncDescriptionActivityTest {

    @Test
    public void requestsTheGivenProfileAndShowsAFailureThatCloses() {
        Application app = RuntimeEnvironment.getApplication();
        List<Bundle> requests = new ArrayList<>();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("dispatch") && StateKey.ACTIVE_SYNC_DESCR_STATE.name().equals(args[0])) {
                        requests.add((Bundle) args[1]);
                        Bundle reply = new Bundle();
                        reply.putString("EMAErrorDescription", "not found");
                        ((ResultReceiver) args[2]).send(ErrorCode.UNKNOWN_ERROR.getValue(), reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        Intent intent = new Intent(app, ActiveSyncDescriptionActivity.class)
                .putExtra("PimProfileName", "alice")
                .putExtra("PimProfileType", "ACTIVE_SYNC");
        ActiveSyncDescriptionActivity activity = Robolectric.buildActivity(ActiveSyncDescriptionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.active_sync_descr_activity_name), activity.getSupportActionBar().getTitle().toString());
        assertEquals(1, requests.size());
        assertEquals("alice", requests.get(0).getString("PimProfileName"));
        assertEquals("ACTIVE_SYNC", requests.get(0).getString("PimProfileType"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ErrorCode.UNKNOWN_ERROR.getErrorMessage(activity.getResources()),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @After
    public void tearDown() throws Exception {
        ActivationChecker.getInstance().setContext(null);
        ContainerReset.reset();
    }

    /** A ResultReceiver answers on the main thread as the platform's does for these receivers (Robolectric's on the sender's). */
    @Implements(ResultReceiver.class)
    public static class MainThreadResultReceiver {
        @RealObject
        private ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                    ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                    ReflectionHelpers.ClassParameter.from(Bundle.class, resultData)));
        }
    }

    /** An activated client's store, to which the screen is bound through a real EMAService. */
    private static Db activatedStore() {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        return db;
    }

    private static ActiveSyncDescriptionActivity open(String name, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActiveSyncDescriptionActivity.class)
                .putExtra("PimProfileName", name)
                .putExtra("PimProfileType", type);
        return Robolectric.buildActivity(ActiveSyncDescriptionActivity.class, intent).setup().get();
    }

    /** The rows (title=value) the screen lists once the service has answered. */
    private static List<String> rowsShown(ActiveSyncDescriptionActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.active_sync_descr_container);
        // the service answers from its job thread
        for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ActiveSyncDescrAdapter rows = (ActiveSyncDescrAdapter) list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            shown.add(rows.getName(i) + "=" + rows.getItem(i));
        }
        return shown;
    }

    /** Bound to EMAService, the screen lists the stored Exchange profile's settings under their titles. */
    @Test
    @Config(shadows = MainThreadResultReceiver.class)
    public void theStoredExchangeProfileIsListedByTheService() throws Exception {
        Db db = activatedStore();
        Map<String, String> settings = new HashMap<>();
        settings.put("domain", "CORP");
        settings.put("email.address", "alice@corp.example");
        settings.put("server", "mail.corp.example");
        settings.put("username", "alice");
        settings.put("ssl.enabled", "true");
        db.saveProfile(new ActiveSyncProfile(0, "Exchange", "sig-1", settings));

        ActiveSyncDescriptionActivity activity = open("Exchange", "ACTIVE_SYNC");
        List<String> shown = rowsShown(activity);

        assertEquals(Arrays.asList(
                activity.getString(R.string.active_sync_domain_title) + "=CORP",
                activity.getString(R.string.active_sync_email_title) + "=alice@corp.example",
                activity.getString(R.string.active_sync_host_title) + "=mail.corp.example",
                activity.getString(R.string.active_sync_user_title) + "=alice",
                activity.getString(R.string.active_sync_ssl_title) + "=true"), shown);
    }

    /** An Exchange profile without a domain lists the domain row with an empty value. */
    @Test
    @Config(shadows = MainThreadResultReceiver.class)
    public void anExchangeProfileWithoutADomainIsListed() throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("domain", "");
        settings.put("server", "mail.corp.example");
        activatedStore().saveProfile(new ActiveSyncProfile(0, "Exchange", "sig-1", settings));

        ActiveSyncDescriptionActivity activity = open("Exchange", "ACTIVE_SYNC");

        assertEquals(Arrays.asList(activity.getString(R.string.active_sync_domain_title) + "=",
                activity.getString(R.string.active_sync_host_title) + "=mail.corp.example"), rowsShown(activity));
        ListView list = activity.findViewById(R.id.active_sync_descr_container);
        list.getAdapter().getView(0, null, list);
    }

    /** An IMAP profile, opened from the profiles screen by its name and type, lists its servers and then its path prefix. */
    @Test
    @Config(shadows = MainThreadResultReceiver.class)
    public void theStoredImapProfileIsListedWithItsPathPrefixLast() throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("email.type", "IMAP");
        settings.put("email.address", "bob@corp.example");
        settings.put("username", "bob");
        settings.put("in.server", "imap.corp.example");
        settings.put("in.port", "993");
        settings.put("out.server", "smtp.corp.example");
        settings.put("imap.path.prefix", "INBOX");
        activatedStore().saveProfile(new EmailProfile(0, "Mail", "sig-2", settings));

        ActiveSyncDescriptionActivity activity = open("Mail", "IMAP");

        assertEquals(Arrays.asList(
                activity.getString(R.string.active_sync_email_title) + "=bob@corp.example",
                activity.getString(R.string.active_sync_user_title) + "=bob",
                activity.getString(R.string.pim_incoming_server) + "=imap.corp.example",
                activity.getString(R.string.pim_incoming_port) + "=993",
                activity.getString(R.string.pim_outgoing_server) + "=smtp.corp.example",
                activity.getString(R.string.pim_imap_path_prefix) + "=INBOX"), rowsShown(activity));
    }

    /** A POP profile lists the same server rows as IMAP, with both servers' SSL settings and no path prefix. */
    @Test
    @Config(shadows = MainThreadResultReceiver.class)
    public void theStoredPopProfileIsListedWithBothServers() throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("email.type", "POP");
        settings.put("email.address", "carol@corp.example");
        settings.put("in.server", "pop.corp.example");
        settings.put("in.ssl", "true");
        settings.put("out.server", "smtp.corp.example");
        settings.put("out.port", "587");
        activatedStore().saveProfile(new EmailProfile(0, "Pop", "sig-3", settings));

        ActiveSyncDescriptionActivity activity = open("Pop", "POP3");

        assertEquals(Arrays.asList(
                activity.getString(R.string.active_sync_email_title) + "=carol@corp.example",
                activity.getString(R.string.pim_incoming_server) + "=pop.corp.example",
                activity.getString(R.string.pim_incoming_ssl) + "=true",
                activity.getString(R.string.pim_outgoing_server) + "=smtp.corp.example",
                activity.getString(R.string.pim_outgoing_port) + "=587"), rowsShown(activity));
    }
}
