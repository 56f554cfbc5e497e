package com.garrobex.ema.entrust;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import app.device2.InvalidParameterException2;
import app.device2.InvalidPasswordException;

import com.garrobex.emalib.util.SecureCharValue;
import com.solrator.identityGuard.mobilesc.sdk.credential.KeyPool;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Pbkdf2KeyDerivation;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SmartCredentialManagerTest {

    @BeforeClass
    public static void armDevice() {
        // The SDK is enabled only on ARM devices.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
    }

    /** A secure activation link as the server builds it: salt and AES-CBC payload, HMAC over action and payload. */
    private static Intent secureActivationLink(String password, String payload) throws Exception {
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] key = new Pbkdf2KeyDerivation().deriveKey(password.getBytes(StandardCharsets.UTF_8), salt, 1000, 64);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(key, 48, 64)));
        byte[] encrypted = cipher.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        byte[] saltAndData = new byte[8 + encrypted.length];
        System.arraycopy(salt, 0, saltAndData, 0, 8);
        System.arraycopy(encrypted, 0, saltAndData, 8, encrypted.length);
        String enc = Base64.encodeToString(saltAndData, Base64.NO_WRAP);

        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(Arrays.copyOfRange(key, 16, 48), "HmacSHA256"));
        byte[] mac = hmac.doFinal(("action=otasecregister&enc=" + URLEncoder.encode(enc, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        String macText = Base64.encodeToString(Arrays.copyOfRange(mac, 0, 12), Base64.NO_WRAP);

        Uri uri = new Uri.Builder().scheme("igmobilesc").authority("launch")
                .appendQueryParameter("action", "otasecregister")
                .appendQueryParameter("enc", enc)
                .appendQueryParameter("mac", macText).build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private static SmartCredentialManager initializedManager() {
        SmartCredentialManager manager = SmartCredentialManager.getInstance();
        manager.setContext(RuntimeEnvironment.getApplication());
        manager.initialize(false);
        return manager;
    }

    @Test
    public void secureActivationLinkOpensWithItsPassword() throws Exception {
        Intent link = secureActivationLink("link-password",
                "{\"name\":\"Work\",\"regurl\":\"https://sc.example.test/reg\",\"regpwd\":\"reg-pass-1\",\"scid\":\"SC-42\"}");

        Map<String, Object> info = initializedManager().parseLaunchParams(link, new SecureCharValue("link-password"));

        assertEquals("SC-42", info.get("smart.credential.id"));
        assertEquals("Work", info.get("smart.credential.name"));
        assertEquals("https://sc.example.test/reg", info.get("smart.credential.url"));
        assertEquals("reg-pass-1", ((SecureCharValue) info.get("smart.credential.pass")).getString());
    }

    @Test
    public void secureActivationLinkWithWrongPasswordIsRefused() throws Exception {
        Intent link = secureActivationLink("link-password",
                "{\"name\":\"Work\",\"regurl\":\"https://sc.example.test/reg\",\"regpwd\":\"reg-pass-1\",\"scid\":\"SC-42\"}");
        try {
            initializedManager().parseLaunchParams(link, new SecureCharValue("other-password"));
            fail("a link opened with the wrong password must be refused");
        } catch (InvalidPasswordException expected) {
        }
        // The MAC, not the AES padding, is what refuses a link: a changed MAC is refused even with the right password.
        Intent forged = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getData().toString().replaceFirst("mac=[^&]*", "mac=AAAAAAAAAAAAAAAA")));
        try {
            initializedManager().parseLaunchParams(forged, new SecureCharValue("link-password"));
            fail("a link whose MAC does not match must be refused");
        } catch (InvalidPasswordException expected) {
        }
    }

    /** The SDK started again in a new process takes up the key pool its last start saved rather than making new keys. */
    @Test
    public void sdkStartedAgainKeepsTheKeyPoolItSaved() throws Exception {
        // The SDK fills its key pool in a background task; here the task runs on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File pool = new File(RuntimeEnvironment.getApplication().getFilesDir(), "keypool");
        ReflectionHelpers.setStaticField(KeyPool.class, "instance", null);
        initializedManager();
        byte[] saved = Files.readAllBytes(pool.toPath());

        // A new process: no pool in memory, the saved one is read back and found full.
        ReflectionHelpers.setStaticField(KeyPool.class, "instance", null);
        initializedManager();

        assertArrayEquals(saved, Files.readAllBytes(pool.toPath()));
    }

    private static Intent launchLink(String action, String registrationPassword) {
        return new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("igmobilesc").authority("launch")
                .appendQueryParameter("action", action).appendQueryParameter("regurl", "https://sc.example.test/reg")
                .appendQueryParameter("regpwd", registrationPassword).appendQueryParameter("name", "Work")
                .appendQueryParameter("scid", "SC-42").appendQueryParameter("serialnum", "1234").build());
    }

    @Test
    public void linksBreakingARuleAreRefused() throws Exception {
        SmartCredentialManager manager = initializedManager();
        // A registration password under 8 characters.
        assertThrows(InvalidPasswordException.class,
                () -> manager.parseLaunchParams(launchLink("otaregister", "short"), new SecureCharValue("")));
        // Or over 32 characters.
        assertThrows(InvalidPasswordException.class,
                () -> manager.parseLaunchParams(launchLink("otaregister", "a-registration-password-of-33-chr"), new SecureCharValue("")));
        // An update for a credential this device does not hold.
        assertThrows(InvalidParameterException2.class,
                () -> manager.parseLaunchParams(launchLink("otaupdate", "reg-pass-1"), new SecureCharValue("")));
    }
}
