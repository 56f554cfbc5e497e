package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidForWorkAccountSupportTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(context, "admin.Receiver");
    private final RecordingCallback callback = new RecordingCallback();

    static class RecordingCallback extends WorkAccountAddedCallback {
        volatile WorkAccountAddedCallback.Error error;
        volatile Throwable failure;

        @Override
        public void onSuccess(Account account, String hashedPermanentToken) {
        }

        @Override
        public void onError(WorkAccountAddedCallback.Error error) {
            this.error = error;
        }

        @Override
        public void onFailure(WorkAccountAddedCallback.Error error, Throwable t) {
            failure = t;
            onError(error);
        }
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() {
        install("com.android.vending", 90000000);
        install("com.google.android.gms", 20000000);
        shadowOf(AccountManager.get(context)).addAuthenticator("com.google.work");
    }

    @Test
    public void addAccountReportsTheAccountServiceFailureOnTheMainThread() throws Exception {
        shadowOf(AccountManager.get(context)).addAccount(new Account("earlier", "com.google.work"));
        new AndroidForWorkAccountSupport(context, admin).addAccount("token", callback);

        long end = System.currentTimeMillis() + 20000;
        while (callback.error == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A work account is there already, so adding another fails with its exception.
        assertEquals(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT, callback.error);
        assertEquals(IllegalStateException.class, callback.failure.getClass());
    }

    @Test
    public void emptyTokenIsRejectedBeforeAnyCheck() {
        shadowOf(context.getPackageManager()).removePackage("com.android.vending");
        new WorkAccountProvisioner(context, admin).addAccount("", 0, callback);
        assertEquals(WorkAccountAddedCallback.Error.EMPTY_TOKEN, callback.error);
    }

    @Test
    public void missingOrOutdatedPlayStoreFailsThePrecondition() {
        install("com.android.vending", 80000000);
        new WorkAccountProvisioner(context, admin).addAccount("token", 0, callback);
        assertEquals(WorkAccountAddedCallback.Error.FAILED_PRECONDITION, callback.error);
        assertEquals("Play Store not up to date.", callback.failure.getMessage());

        shadowOf(context.getPackageManager()).removePackage("com.android.vending");
        new WorkAccountProvisioner(context, admin).addAccount("token", 0, callback);
        assertEquals("Play Store not installed.", callback.failure.getMessage());
    }

    /**
     * An outdated Play Store is updated through DownloadManager with the download's notification hidden
     * (PlayStoreDownloader). The platform's download provider takes a hidden download only from an app holding
     * DOWNLOAD_WITHOUT_NOTIFICATION, a normal permission granted when the manifest requests it, and refuses it with a
     * SecurityException otherwise. Robolectric's download manager does not check it (and the download lies past the
     * Play Store signature check, which the stand-in refuses), so the manifest is read here.
     */
    @Test
    public void playStoreUpdateHoldsThePermissionItsHiddenDownloadNeeds() throws Exception {
        assertTrue(Arrays.asList(context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"));
    }
}
