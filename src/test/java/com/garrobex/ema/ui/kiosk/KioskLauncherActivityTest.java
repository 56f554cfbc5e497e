package com.garrobex.ema.ui.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.ui.SplashScreenActivity;
import com.garrobex.ema.uiservicecontract.kioskdata.KioskAppDetails;
import com.garrobex.ema.uiservicecontract.kioskdata.KioskLauncherStateData;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

/**
 * The kiosk launcher over a bound service that answers KIOSK_STATE as EMAService does: it shows
 * the assigned apps by label, starts the first one (this client goes through its splash screen)
 * and starts an app that is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskLauncherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private boolean kioskEnabled = true;

    private KioskLauncherActivity open(int resultCode) {
        KioskLauncherStateData state = new KioskLauncherStateData();
        state.setEnabled(kioskEnabled);
        state.setApps(Arrays.asList(new KioskAppDetails(app.getPackageName(), "MobileFusion", null),
                new KioskAppDetails("com.example.mail", "Mail", null)));
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("fetchData") && StateKey.KIOSK_STATE.name().equals(args[0])) {
                        Bundle reply = new Bundle();
                        reply.putParcelable(StateKey.KIOSK_STATE.name(), state);
                        reply.putString("EMAErrorDescription", "failed");
                        ((ResultReceiver) args[1]).send(resultCode, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        KioskLauncherActivity activity = Robolectric.buildActivity(KioskLauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsTheAppsByLabelStartsTheFirstAndStartsATappedOne() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.mail"), mail);
        KioskLauncherActivity activity = open(0);

        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra("extra.started.by.kiosk", false));

        RecyclerView grid = activity.findViewById(R.id.app_grid);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        RecyclerView.ViewHolder mailItem = grid.findViewHolderForAdapterPosition(1);
        assertEquals("Mail", ((TextView) mailItem.itemView.findViewById(R.id.app_name)).getText().toString());
        mailItem.itemView.performClick();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.mail", tapped.getComponent().getPackageName());
    }

    @Test
    public void releasesBeforeAndroid13ReadTheStateToo() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            open(0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), first.getComponent().getClassName());
    }

    @Test
    public void disabledKioskStateStartsNoApp() {
        kioskEnabled = false;
        open(0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aLockedDeviceStartsTheKioskAppOnlyOnceUnlocked() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        open(0);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedStateShowsTheErrorAndOkCloses() {
        KioskLauncherActivity activity = open(1);
        assertNull(shadowOf(app).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
