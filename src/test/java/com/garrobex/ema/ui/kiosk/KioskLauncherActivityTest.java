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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovia.mobilefusion.client.R;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.KioskProfile;
import com.garrobex.ema.ui.SplashScreenActivity;
import com.garrobex.ema.uiservicecontract.kioskdata.KioskAppDetails;
import com.garrobex.ema.uiservicecontract.kioskdata.KioskLauncherStateData;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ContainerReset;
import app.ServiceContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

/**
 * The kiosk launcher over the bound EMAService, whose KIOSK_STATE is built from the stored kiosk profile: it shows
 * the assigned apps by label, starts the single-mode app (this client goes through its splash screen) and starts
 * an app that is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskLauncherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    /** The server's kiosk profile as the client stores it, Mail installed with a launcher entry, then the launcher. */
    private KioskLauncherActivity open(String... kiosk) throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        KioskProfile profile = db.getOrCreateProfile("Reception", DbEnum.KIOSK_MODE);
        List<ConfigItem> items = new ArrayList<>();
        for (int i = 0; i < kiosk.length; i += 2) {
            items.add(BDMIUtils.createConfigItem(kiosk[i], kiosk[i + 1]));
        }
        profile.loadConfigItems(items);
        db.saveProfile(profile);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.mail";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.mail";
        installed.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Their launcher icons, which Robolectric's packages lack.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.mail",
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.mail"), mail);
        KioskLauncherActivity activity = Robolectric.buildActivity(KioskLauncherActivity.class).setup().get();
        // The service's answer is posted to the main looper once its state job has it: the grid fills.
        RecyclerView grid = activity.findViewById(R.id.app_grid);
        for (long end = System.currentTimeMillis() + 10000; grid.getAdapter().getItemCount() == 0
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    /** The launcher over a service whose KIOSK_STATE answer fails: the program's state job has no failure to give. */
    private KioskLauncherActivity open(int resultCode) {
        KioskLauncherStateData state = new KioskLauncherStateData();
        state.setEnabled(true);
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

    /** Single mode offers its app by label and starts it; tapping it starts it again. */
    @Test
    public void showsTheAppsByLabelStartsTheFirstAndStartsATappedOne() throws Exception {
        KioskLauncherActivity activity = open("single.mode", "true", "selected.app.identifier", "com.example.mail",
                "app.identifier.list", "com.example.mail");

        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.mail", first.getComponent().getPackageName());

        RecyclerView grid = activity.findViewById(R.id.app_grid);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        RecyclerView.ViewHolder mailItem = grid.findViewHolderForAdapterPosition(0);
        assertEquals("Mail", ((TextView) mailItem.itemView.findViewById(R.id.app_name)).getText().toString());
        mailItem.itemView.performClick();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.mail", tapped.getComponent().getPackageName());
    }

    /** This client as the single-mode app goes through its splash screen. */
    @Test
    public void releasesBeforeAndroid13ReadTheStateToo() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            open("single.mode", "true", "selected.app.identifier", app.getPackageName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra("extra.started.by.kiosk", false));
    }

    /** Without single mode the state is not enabled: the listed apps are offered and none starts. */
    @Test
    public void disabledKioskStateStartsNoApp() throws Exception {
        KioskLauncherActivity activity = open("app.identifier.list", "com.example.mail, " + app.getPackageName());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.app_grid)).getAdapter().getItemCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aLockedDeviceStartsTheKioskAppOnlyOnceUnlocked() throws Exception {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        open("single.mode", "true", "selected.app.identifier", app.getPackageName());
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
