package start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.SourceData;
import com.solmetro.gd.GDLocalBroadcastManager;

import mdmserver.StandInMdmServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README: Robolectric, as the host, creates the manifest's Application and runs its
 * onCreate, then opens the launcher activity (or the activity, receiver or service named by the start.*
 * properties), follows the screens it opens as time goes on, types and clicks what start.input names
 * ("view_id=text;view_id;..."), starts the program's services that the program starts, prints the texts that the last
 * screen (and its dialog) shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** How the work profile's process hands an intent that Android forwards to the parent user to the start that started it. */
    private static final String FORWARD = "forward to the parent user: ";
    /** How the work profile's process asks how many requests the management server's stand-in received. */
    private static final String REQUESTS = "requests the management server received?";
    /** How the work profile's process hands a broadcast that Android sends to the parent user only (its managed profile's state). */
    private static final String TO_PARENT = "broadcast to the parent user: ";
    /** How the work profile's process tells that its owner removed the profile, as its process ends. */
    private static final String REMOVED = "the work profile is removed";
    private StandInMdmServer mdmServer;
    /** The management server's addresses and CA: this process's stand-in, or the one the device's first user started. */
    private String serverUrl;
    private String managementAddress;
    /** The start.input steps, and the index of the next one. */
    private String[] steps = new String[0];
    private int nextStep;
    /** Set once the user went on in the work profile's client, which ran in its own process. */
    private boolean handedOn;
    /** The screens opened, the one showing on top. */
    private final Deque<Activity> screens = new ArrayDeque<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private int startId;
    /** How many toasts the program showed so far (each new one is printed). */
    private int toasts;

    /**
     * The management server's stand-in on loopback; the client's discovery address setting points at it, and the
     * device trusts the CA of its TLS certificate (a CA installed on the device).
     */
    @Before
    public void startMdmServer() throws Exception {
        Certificate ca;
        if (property("start.mdm.url").isEmpty()) {
            mdmServer = new StandInMdmServer(new File(property("start.mdm.folder")));
            mdmServer.start();
            serverUrl = mdmServer.getUrl();
            managementAddress = mdmServer.getManagementAddress();
            ca = mdmServer.getCaCertificate();
        } else {
            // the work profile's client: the stand-in that the start of the device's first user runs
            serverUrl = property("start.mdm.url");
            managementAddress = property("start.mdm.address");
            try (InputStream in = new FileInputStream(property("start.mdm.ca"))) {
                ca = CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        }
        ShadowSystemProperties.override("debug.discovery.url", serverUrl);
        KeyStore caStore = KeyStore.getInstance("AndroidCAStore");
        caStore.load(null, null);
        caStore.setCertificateEntry("user:standin", ca);
    }

    @After
    public void stopMdmServer() {
        if (mdmServer == null) {
            return;
        }
        System.out.println("the management server's stand-in received:");
        for (String request : mdmServer.getRequests()) {
            String line = request.replaceAll("<\\?xml[^>]*>|\\s*\n\\s*", "");
            // start.requests.whole=true: each whole, as the items of a command's status (its blob...) come late in it
            System.out.println("  " + (line.length() > 200 && !Boolean.getBoolean("start.requests.whole") ? line.substring(0, 200) + "..." : line));
        }
        mdmServer.stop();
    }

    @Test
    public void start() throws Exception {
        // As on a device, a spinner reports its selection once laid out, not within setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // As Android does at the process start (Robolectric does not): the manifest's process lifecycle provider is
        // created, so the program sees its screens in the foreground and launches the screens its jobs ask for.
        android.content.pm.ProviderInfo lifecycle = app.getPackageManager().resolveContentProvider(app.getPackageName() + ".lifecycle-process", 0);
        Robolectric.buildContentProvider(Class.forName(lifecycle.name).asSubclass(android.content.ContentProvider.class)).create(lifecycle);
        // start.device.secure=true: the device has a screen lock (a PIN), as the screens that confirm it need
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(Boolean.getBoolean("start.device.secure"));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(Boolean.getBoolean("start.device.secure"));
        String receiver = property("start.receiver");
        String service = property("start.service");
        if (!receiver.isEmpty() || !service.isEmpty()) {
            component(app, null, receiver.isEmpty() ? "service" : "receiver", receiver.isEmpty() ? service : receiver);
            return;
        }
        Intent intent = intent(app);
        String activity = property("start.activity");
        if (activity.isEmpty()) {
            activity = launcher(app);
        }
        if (activity == null) {
            System.out.println("no launcher activity in the manifest yet");
            return;
        }
        intent.setClassName(app, activity);
        if (!property("start.profile").isEmpty()) {
            // the work profile's client, started by Android's provisioning that made it the profile's owner
            own(app, true);
            // Android removes the profile's user when its owner wipes it: the profile's process ends here
            HostDevicePolicyManager.profileRemoved = () -> {
                System.out.println(REMOVED);
                System.out.flush();
                Runtime.getRuntime().halt(0);
            };
            try (InputStream in = new FileInputStream(property("start.profile"))) {
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.readFromStream(in));
            }
        }
        steps = property("start.input").split(";");
        Activity shown = follow(app, open(intent));
        while (nextStep < steps.length && !handedOn) {
            String step = steps[nextStep++];
            if (step.trim().isEmpty()) {
                continue;
            }
            int colon = step.indexOf(':');
            if (colon > 0 && step.substring(0, colon).trim().equals("notification")) {
                // the user taps the notification of that id that the program posted: its content intent is sent
                android.app.Notification posted = shadowOf(app.getSystemService(android.app.NotificationManager.class))
                        .getNotification(Integer.parseInt(step.substring(colon + 1).trim()));
                System.out.println("tap notification: " + (posted == null ? "none" : posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
                if (posted == null) {
                    break;
                }
                posted.contentIntent.send();
                shown = follow(app, shown);
                continue;
            }
            if (colon > 0 && step.substring(0, colon).trim().equals("drag")) {
                shown = drag(app, shown, step.substring(colon + 1).split(">"));
                continue;
            }
            if (colon > 0 && step.substring(0, colon).trim().matches("activity|receiver|service|broadcast")) {
                shown = component(app, shown, step.substring(0, colon).trim(), step.substring(colon + 1).trim());
                continue;
            }
            if (colon > 0 && step.substring(0, colon).trim().equals("bind")) {
                shown = bind(app, shown, step.substring(colon + 1).trim());
                continue;
            }
            if (colon > 0 && step.substring(0, colon).trim().equals("scan")) {
                if (!(shown instanceof CaptureActivity)) {
                    System.out.println("no capture screen: " + shown.getClass().getName());
                    break;
                }
                shown = scan(app, shown, step.substring(colon + 1).replace("{server}", managementAddress));
                continue;
            }
            int eq = step.indexOf('=');
            String id = (eq < 0 ? step : step.substring(0, eq)).trim();
            int viewId = app.getResources().getIdentifier(id, "id", app.getPackageName());
            // a platform dialog's own views (its buttons: button1 positive, button2 negative)
            viewId = viewId != 0 ? viewId : app.getResources().getIdentifier(id, "id", "android");
            View target = find(shown, viewId);
            // a menu item of the platform's id: home, the action bar's home button (a navigation drawer's toggle)
            if (target == null && eq < 0 && (performMenuItem(shown, viewId) || performMenuItem(shown, app.getResources().getIdentifier(id, "id", "android")))) {
                System.out.println("menu item " + id);
                shown = follow(app, shown);
                continue;
            }
            if (target == null) {
                System.out.println("no view " + id + " on " + shown.getClass().getName());
                break;
            }
            if (!target.isShown() || !target.isEnabled()) {
                // as a user's tap: a view that isn't shown or enabled takes no click or typing
                System.out.println((target.isShown() ? "not enabled: " : "not shown: ") + id);
                continue;
            }
            if (eq < 0) {
                System.out.println("click " + id);
                target.performClick();
            } else {
                System.out.println("type into " + id);
                // {server}: the management address of the stand-in (its port is chosen at the start)
                ((TextView) target).setText(step.substring(eq + 1).replace("{server}", managementAddress));
            }
            shown = follow(app, shown);
        }
        if (handedOn) {
            return;
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("screen: " + shown.getClass().getName() + " \"" + shown.getTitle() + "\"");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        screenshot(root);
    }

    /**
     * Opens the activity, delivers the receiver or starts the service of that class name with start.action and
     * start.extras (a start.input step "receiver:class" does so after the steps before it, on an activated device);
     * a step "broadcast:action" sends that system broadcast with start.data and start.extras.
     */
    private Activity component(Application app, Activity shown, String kind, String name) throws Exception {
        if (kind.equals("broadcast") && name.startsWith("android.intent.action.MANAGED_PROFILE_") && !property("start.profile").isEmpty()) {
            // the work profile's state: Android tells the parent user, whose start sends it there and answers once done
            System.out.println(TO_PARENT + name);
            parentUser().readLine();
            return shown;
        }
        if (kind.equals("broadcast")) {
            // a system broadcast (PACKAGE_ADDED...) of that action, to the receivers the program registers at run time
            app.sendBroadcast(intent(app).setAction(name));
            System.out.println("broadcast " + name);
            return follow(app, shown);
        }
        Intent intent = intent(app).setClassName(app, name);
        if (kind.equals("activity")) {
            return follow(app, open(intent));
        }
        if (kind.equals("receiver") && !declared(app, name)) {
            // Not in the manifest: the program registers it on the GD runtime's channel, which the runtime sends on.
            System.out.println((GDLocalBroadcastManager.getInstance().sendBroadcast(intent) ? "delivered " : "no receiver for ")
                    + intent + " on the GD runtime's channel");
        } else if (kind.equals("receiver")) {
            BroadcastReceiver delivered = (BroadcastReceiver) Class.forName(name).getDeclaredConstructor().newInstance();
            // As Android delivers a broadcast: the receiver holds its pending result (goAsync hands it on).
            delivered.setPendingResult(ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
                    ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(String.class, null),
                    ReflectionHelpers.ClassParameter.from(Bundle.class, null), ReflectionHelpers.ClassParameter.from(boolean.class, false)));
            delivered.onReceive(app, intent);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("delivered " + intent + " to " + name);
        } else {
            app.startService(intent);
        }
        if (shown != null) {
            // on a screen: the services it starts run and each screen the program starts opens, as after a click
            return follow(app, shown);
        }
        runStarted(app);
        return shown;
    }

    /**
     * The user long-presses the view "from" and drags it onto the view "to" (each a view id name, or the content
     * description of a view that takes a long press: the launch pad's app icons carry their label). After the long
     * press, as Android delivers a drag that the program started with the pressed view as its local state, the window
     * gets DRAG_STARTED, DRAG_LOCATION and DROP at the middle of "to" (its views send DRAG_ENTERED to the view under
     * it), then DRAG_ENDED.
     */
    private Activity drag(Application app, Activity shown, String[] ends) throws Exception {
        View from = view(app, shown, ends[0].trim());
        View to = view(app, shown, ends[1].trim());
        if (from == null || to == null) {
            System.out.println("no view " + (from == null ? ends[0] : ends[1]).trim() + " on " + shown.getClass().getName());
            return shown;
        }
        System.out.println("drag " + ends[0].trim() + " to " + ends[1].trim());
        from.performLongClick();
        int[] at = new int[2];
        to.getLocationInWindow(at);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            shown.getWindow().getDecorView().dispatchDragEvent(ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain",
                    ReflectionHelpers.ClassParameter.from(int.class, action), ReflectionHelpers.ClassParameter.from(float.class, at[0] + to.getWidth() / 2f),
                    ReflectionHelpers.ClassParameter.from(float.class, at[1] + to.getHeight() / 2f), ReflectionHelpers.ClassParameter.from(float.class, 0f),
                    ReflectionHelpers.ClassParameter.from(float.class, 0f), ReflectionHelpers.ClassParameter.from(int.class, 0),
                    ReflectionHelpers.ClassParameter.from(Object.class, from), ReflectionHelpers.ClassParameter.from(android.content.ClipDescription.class, null),
                    ReflectionHelpers.ClassParameter.from(android.content.ClipData.class, null), ReflectionHelpers.ClassParameter.from(android.view.SurfaceControl.class, null),
                    ReflectionHelpers.ClassParameter.from(com.android.internal.view.IDragAndDropPermissions.class, null),
                    ReflectionHelpers.ClassParameter.from(boolean.class, action == DragEvent.ACTION_DRAG_ENDED)));
        }
        return follow(app, shown);
    }

    /** The view of that id name, else the first view with that content description that takes a long press. */
    private static View view(Application app, Activity shown, String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id != 0) {
            return find(shown, id);
        }
        ArrayList<View> described = new ArrayList<>();
        shown.getWindow().getDecorView().findViewsWithText(described, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        described.removeIf(view -> !view.isLongClickable());
        return described.isEmpty() ? null : described.get(0);
    }

    /**
     * A step "bind:class=package": the managed app of that package binds to the program's service of that class (with
     * start.action) and sends start.extras as one keyed app state, in the layout of KeyedAppStatesService's stand-in
     * (requestSync from the extra of that name).
     */
    private Activity bind(Application app, Activity shown, String step) throws Exception {
        String sender = step.substring(step.indexOf('=') + 1).trim();
        Intent intent = intent(app).setClassName(app, step.substring(0, step.indexOf('=')).trim());
        IBinder bound = HostInstrumentation.bindAsAnotherApp(app, intent);
        if (bound == null) {
            System.out.println("not bound: " + intent.getComponent().getClassName() + " (disabled or no binder)");
            return shown;
        }
        // the sender is another app: its own uid, which the service sees as the message's sending uid
        int uid = android.os.Process.myUid() + 1;
        shadowOf(app.getPackageManager()).setNameForUid(uid, sender);
        Message message = Message.obtain();
        message.getData().putParcelableArrayList("states", new ArrayList<>(List.of(intent.getExtras())));
        message.getData().putBoolean("requestSync", intent.getBooleanExtra("requestSync", false));
        ShadowBinder.setCallingUid(uid);
        new Messenger(bound).send(message);
        ShadowBinder.reset();
        System.out.println("bound " + intent.getComponent().getClassName() + " as " + sender + ", sent " + intent.getExtras());
        return follow(app, shown);
    }

    /**
     * A step "scan:text" on zxing's capture screen: the camera's frame shows a QR code holding that text (drawn by
     * zxing's writer into the frame's luminance), zxing's reader reads it, and the screen ends with the result that
     * the capture screen gives for a read code.
     */
    private Activity scan(Application app, Activity shown, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] frame = new byte[400 * 400 * 3 / 2]; // NV21, as the camera's preview gives it
        for (int i = 0; i < 400 * 400; i++) {
            frame[i] = (byte) (code.get(i % 400, i / 400) ? 0 : 255);
        }
        SourceData source = new SourceData(frame, 400, 400, ImageFormat.NV21, 0);
        source.setCropRect(new Rect(0, 0, 400, 400));
        Result read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source.createSource())));
        System.out.println("scan: " + read.getText());
        shown.setResult(Activity.RESULT_OK, CaptureManager.resultIntent(new BarcodeResult(read, source), null));
        shown.finish();
        return follow(app, shown);
    }

    private static boolean declared(Application app, String receiver) {
        try {
            app.getPackageManager().getReceiverInfo(new ComponentName(app, receiver), PackageManager.MATCH_DISABLED_COMPONENTS);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        System.out.println("opening " + intent.getComponent().getClassName());
        // As Android does, the app has a task once one of its screens is open.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(ShadowAppTask.newInstance()));
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (RuntimeException crash) {
            if (screens.isEmpty()) {
                throw crash;
            }
            // the screen crashed as it opened: on a device the process ends; here the screen below stays
            System.out.println("uncaught in main, the process would end: " + crash);
            return screens.peek();
        }
        controllers.put(controller.get(), controller);
        screens.push(controller.get());
        return screens.peek();
    }

    /**
     * As Android does: a screen that finished goes, and the one below it shows again with the finished screen's result
     * when it asked for one.
     */
    private Activity back() {
        Activity done = screens.pop();
        Activity shown = screens.peek();
        System.out.println("back to " + shown.getClass().getName());
        if (shadowOf(done).getResultIntent() != null) {
            System.out.println("result " + shadowOf(done).getResultCode() + ": " + shadowOf(done).getResultIntent().getExtras());
        }
        try {
            shadowOf(shown).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without asking for a result
        }
        destroy(done);
        return shown;
    }

    /** Android destroys a finished screen, once (the run of a screen the work profile forwarded may have already). */
    private void destroy(Activity done) {
        if (screens.remove(done)) {
            controllers.remove(done).pause().stop().destroy();
        }
    }

    /**
     * Lets the program run as time goes on: the main looper's clock moves on (delayed posts, the jobs' answers) with
     * short real pauses (the jobs' threads, the servers), and each screen that opens is opened, until nothing new
     * opens and the management server's stand-in receives nothing for a while, or the deadline.
     */
    private Activity follow(Application app, Activity shown) throws Exception {
        long deadline = System.currentTimeMillis() + 90_000;
        long quietSince = System.currentTimeMillis();
        int received = received();
        while (System.currentTimeMillis() - quietSince < 4_000 && System.currentTimeMillis() < deadline && !handedOn) {
            runNextService(app);
            if (shown.isFinishing() && screens.size() > 1) {
                shown = back();
                quietSince = System.currentTimeMillis();
            } else if (shown.isFinishing() && provisionedAsReturned(app, shown)) {
                destroy(shown);
                quietSince = System.currentTimeMillis();
            }
            // a screen below the one showing that finished goes, as Android destroys it
            for (Activity below : new ArrayList<>(screens)) {
                if (below != shown && below.isFinishing()) {
                    destroy(below);
                }
            }
            if (received() != received) {
                received = received();
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // as Android draws each frame (Robolectric draws none): what moves on as it is drawn (a drawer opening) moves
            View decor = shown.getWindow().getDecorView();
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            Thread.sleep(25);
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())
                    && app.getPackageManager().resolveActivity(next, 0) != null) {
                shown = open(next);
                quietSince = System.currentTimeMillis();
            } else if (next != null && answeredAsTheUser(app, shown, next)) {
                quietSince = System.currentTimeMillis();
            } else if (next != null) {
                ResolveInfo own = next.getComponent() == null ? app.getPackageManager().resolveActivity(next, 0) : null;
                if (own != null && own.activityInfo.packageName.equals(app.getPackageName())) {
                    // an implicit intent that Android resolves to the program's own screen
                    shown = open(next.setClassName(own.activityInfo.packageName, own.activityInfo.name));
                    quietSince = System.currentTimeMillis();
                } else {
                    System.out.println("started activity: " + next);
                }
            }
        }
        return shown;
    }

    /**
     * Android's own screens that the program starts, answered as the user would: the device admin, provisioning,
     * permission and screen lock prompts, the package installer and uninstaller; false for any other screen.
     */
    private boolean answeredAsTheUser(Application app, Activity shown, Intent next) throws Exception {
        if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.getAction())) {
            // the system's device admin screen, where the user activates the admin the program names
            ComponentName admin = next.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
            app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
            System.out.println("device admin activated: " + admin.getClassName());
            shadowOf(shown).receiveResult(next, Activity.RESULT_OK, null);
        } else if (next.getAction() != null && next.getAction().startsWith("android.app.action.PROVISION_MANAGED_")) {
            // Android's provisioning: the user goes through it and the client owns the new work profile or device.
            System.out.println("provisioned: " + next);
            boolean profile = next.getAction().equals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
            if (!profile) {
                own(app, false);
            }
            shadowOf(shown).receiveResult(next, Activity.RESULT_OK, null);
            startOwnersClient(app, DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL, next, profile);
        } else if (!property("start.profile").isEmpty() && forwardedToParent(app, next)) {
            // Android forwards it to the device's first user, as the owner's cross-profile filter asks: that user's
            // start (the process that started this one) opens it in its client and answers with the screen's result
            System.out.println("forwarded to the personal profile: " + next);
            System.out.println(FORWARD + Base64.getEncoder().encodeToString(marshall(next)));
            String[] answer = parentUser().readLine().split(" ", 2);
            shadowOf(shown).receiveResult(next, Integer.parseInt(answer[0]), answer.length < 2 ? null : unmarshall(answer[1]));
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            // the system's permission prompt, where the user allows what the program asks
            ShadowActivity.PermissionsRequest asked = shadowOf(shown).getLastRequestedPermission();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            System.out.println("permissions allowed: " + String.join(", ", asked.requestedPermissions));
            shown.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        } else if (KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL.equals(next.getAction())) {
            // the system's screen lock prompt, where the user enters the device's PIN
            System.out.println("device credential confirmed: " + next.getCharSequenceExtra(KeyguardManager.EXTRA_TITLE));
            shadowOf(shown).receiveResult(next, Activity.RESULT_OK, null);
        } else if ("application/vnd.android.package-archive".equals(next.getType())) {
            // Android's package installer: the user confirms, the archive's package is installed and announced
            File apk = File.createTempFile("install", ".apk");
            // read through the descriptor the provider opens (closing its ParcelFileDescriptor needs java.io opened to Robolectric)
            try (InputStream in = new FileInputStream(app.getContentResolver().openFileDescriptor(next.getData(), "r").getFileDescriptor())) {
                Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            archive.applicationInfo.sourceDir = apk.getPath();
            shadowOf(app.getPackageManager()).installPackage(archive);
            System.out.println("package installed: " + archive.packageName + " version " + archive.getLongVersionCode());
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + archive.packageName)));
            shadowOf(shown).receiveResult(next, Activity.RESULT_OK, null);
        } else if (Intent.ACTION_DELETE.equals(next.getAction()) || Intent.ACTION_UNINSTALL_PACKAGE.equals(next.getAction())) {
            // Android's uninstaller: the user confirms, the package goes and its removal is announced
            shadowOf(app.getPackageManager()).removePackage(next.getData().getSchemeSpecificPart());
            System.out.println("package removed: " + next.getData().getSchemeSpecificPart());
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, next.getData()));
            shadowOf(shown).receiveResult(next, Activity.RESULT_OK, null);
        } else {
            return false;
        }
        return true;
    }

    /** Whether a cross-profile filter the profile's owner added lets this intent go to the parent user. */
    private static boolean forwardedToParent(Application app, Intent next) {
        HostDevicePolicyManager devicePolicy = Shadow.extract(app.getSystemService(DevicePolicyManager.class));
        for (IntentFilter filter : devicePolicy.getCrossProfileIntentFilters(DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT)) {
            if (filter.match(next.getAction(), next.resolveType(app), next.getScheme(), next.getData(), next.getCategories(), "start") >= 0) {
                return true;
            }
        }
        return false;
    }

    /** The work profile's process reads the parent user's answers here. */
    private static BufferedReader parentUser;

    private static BufferedReader parentUser() {
        if (parentUser == null) {
            parentUser = new BufferedReader(new InputStreamReader(System.in));
        }
        return parentUser;
    }

    /**
     * In the parent user: opens the screen the work profile's client started that Android forwarded here, lets it run
     * until it finishes, and answers the profile's process with its result.
     */
    private void answerForwarded(Application app, Intent forwarded, PrintStream profile) throws Exception {
        ResolveInfo found = app.getPackageManager().resolveActivity(forwarded, 0);
        int code = Activity.RESULT_CANCELED;
        Intent data = null;
        if (found != null) {
            Activity opened = open(new Intent(forwarded).setClassName(found.activityInfo.packageName, found.activityInfo.name));
            follow(app, opened);
            code = shadowOf(opened).getResultCode();
            data = shadowOf(opened).getResultIntent();
        }
        System.out.println("answered the work profile: " + code + " " + data);
        profile.println(code + (data == null ? "" : " " + Base64.getEncoder().encodeToString(marshall(data))));
        profile.flush();
    }

    private static byte[] marshall(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    private static Intent unmarshall(String base64) {
        byte[] bytes = Base64.getDecoder().decode(base64);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return intent;
    }

    /** As Android's provisioning makes the client the owner of the new work profile (profile) or of the device. */
    private static void own(Application app, boolean profile) {
        ComponentName admin = new ComponentName(app.getPackageName(),
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        if (profile) {
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
            // the profile's user is a managed profile, whose owner reaches its parent user's policies
            shadowOf(app.getSystemService(android.os.UserManager.class)).setManagedProfile(true);
        } else {
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        }
    }

    /**
     * As Android's setup does when the client's GET_PROVISIONING_MODE screen finishes with RESULT_OK: it provisions
     * the mode returned (a fully managed device, else a work profile), then starts the new owner's
     * ADMIN_POLICY_COMPLIANCE screen with the admin extras returned; false when the screen is another.
     */
    private boolean provisionedAsReturned(Application app, Activity done) throws Exception {
        ResolveInfo mode = app.getPackageManager().resolveActivity(
                new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE).setPackage(app.getPackageName()), 0);
        Intent result = shadowOf(done).getResultIntent();
        DevicePolicyManager devicePolicy = app.getSystemService(DevicePolicyManager.class);
        if (handedOn || mode == null || !mode.activityInfo.name.equals(done.getClass().getName())
                || devicePolicy.isDeviceOwnerApp(app.getPackageName()) || devicePolicy.isProfileOwnerApp(app.getPackageName())
                || shadowOf(done).getResultCode() != Activity.RESULT_OK || result == null) {
            return false;
        }
        int returned = result.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, 0);
        System.out.println("provisioned: mode " + returned);
        boolean profile = returned != DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
        if (!profile) {
            own(app, false);
        }
        startOwnersClient(app, DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, result, profile);
        return true;
    }

    /**
     * After provisioning, Android starts the new owner's client at that action with the admin extras the program gave:
     * on the device it owns, here; in a new work profile, another user whose client has its own process and data, so
     * the start runs again in a new process (the same command and management server), as that client with the
     * start.input steps left, and prints what it prints.
     */
    private void startOwnersClient(Application app, String action, Intent given, boolean profile) throws Exception {
        PersistableBundle adminExtras = given.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class);
        Intent start = new Intent(action).setPackage(app.getPackageName()).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        ResolveInfo owner = app.getPackageManager().resolveActivity(start, 0);
        if (owner == null) {
            System.out.println("no activity for " + action);
            return;
        }
        if (!profile) {
            app.startActivity(start.setClassName(owner.activityInfo.packageName, owner.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        File extrasFile = File.createTempFile("admin-extras", ".xml");
        try (FileOutputStream out = new FileOutputStream(extrasFile)) {
            adminExtras.writeToStream(out);
        }
        File caFile = File.createTempFile("server-ca", ".der");
        Files.write(caFile.toPath(), mdmServer.getCaCertificate().getEncoded());
        Map<String, String> properties = new TreeMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("start.") || name.startsWith("robolectric.")) {
                properties.put(name, System.getProperty(name));
            }
        }
        properties.putAll(Map.of("start.activity", owner.activityInfo.name, "start.action", action, "start.extras", "", "start.data", "",
                "start.profile", extrasFile.getPath(), "start.mdm.url", serverUrl, "start.mdm.address", managementAddress,
                "start.mdm.ca", caFile.getPath(), "start.input", String.join(";", Arrays.copyOfRange(steps, nextStep, steps.length))));
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        properties.forEach((name, value) -> command.add("-D" + name + "=" + value));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", StartApp.class.getName()));
        System.out.println("the work profile's client starts: another user, its own process and data");
        Process client = new ProcessBuilder(command).redirectErrorStream(true).start();
        boolean removed = false;
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(client.getInputStream()))) {
            PrintStream answers = new PrintStream(client.getOutputStream(), true);
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                if (line.equals(REMOVED)) {
                    removed = true;
                    System.out.println("the work profile is removed: its process ends");
                } else if (line.startsWith(TO_PARENT)) {
                    component(app, screens.peek(), "broadcast", line.substring(TO_PARENT.length()));
                    List<String> notices = new ArrayList<>();
                    for (android.service.notification.StatusBarNotification posted
                            : app.getSystemService(android.app.NotificationManager.class).getActiveNotifications()) {
                        notices.add(posted.getId() + " " + posted.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
                    }
                    System.out.println("the first user's notifications: " + notices);
                    answers.println();
                } else if (line.equals(REQUESTS)) {
                    answers.println(mdmServer.getRequests().size());
                } else if (line.startsWith(FORWARD)) {
                    answerForwarded(app, unmarshall(line.substring(FORWARD.length())), answers);
                } else {
                    System.out.println("[work profile] " + line);
                }
            }
        }
        System.out.println("the work profile's client ended (" + client.waitFor() + ")");
        if (removed) {
            // the steps went to the profile; as Android does, the first user's running client hears that it is gone
            steps = new String[] {"broadcast:" + Intent.ACTION_MANAGED_PROFILE_REMOVED};
            nextStep = 0;
            return;
        }
        handedOn = true;
    }

    /** The requests the management server's stand-in received so far (the work profile's process asks the start that runs it). */
    private int received() throws IOException {
        if (mdmServer != null) {
            return mdmServer.getRequests().size();
        }
        System.out.println(REQUESTS);
        return Integer.parseInt(parentUser().readLine().trim());
    }

    /** The view of that id in the dialog that shows, else on the screen. */
    private static View find(Activity shown, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return found != null ? found : shown.findViewById(id);
    }

    /** Performs the options menu's item of that id (its overflow items have no view); false if it has none. */
    private static boolean performMenuItem(Activity shown, int id) {
        return id != 0 && shadowOf(shown).clickMenuItem(id);
    }

    private static String property(String name) {
        String value = System.getProperty(name);
        return value == null ? "" : value.trim();
    }

    /**
     * start.action, start.data (a URI) and start.extras ("key=value,key=value"; true, false and whole numbers are typed,
     * account:<type>:<name> is an account, a value in single quotes stays text).
     */
    private static Intent intent(Application app) {
        Intent intent = new Intent();
        if (!property("start.action").isEmpty()) {
            intent.setAction(property("start.action"));
        }
        if (!property("start.data").isEmpty()) {
            intent.setData(Uri.parse(property("start.data")));
        }
        for (String pair : property("start.extras").split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
                intent.putExtra(key, value.substring(1, value.length() - 1));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.startsWith("account:")) {
                // an account, account:<type>:<name>, as Play services names one in its broadcasts
                String[] account = value.split(":", 3);
                intent.putExtra(key, new android.accounts.Account(account[2], account[1]));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    private static String launcher(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        return found.isEmpty() ? null : found.get(0).activityInfo.name;
    }

    /** Runs the next service that was started, as Android would when it is one of the program's own; false if none. */
    private boolean runNextService(Application app) {
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) {
            return false;
        }
        System.out.println("started service: " + service);
        ResolveInfo found = app.getPackageManager().resolveService(service, 0);
        if (found != null && found.serviceInfo.packageName.equals(app.getPackageName())) {
            ((HostInstrumentation) Shadow.extract(ShadowInstrumentation.getInstrumentation())).service(found.serviceInfo.name)
                    .onStartCommand(service, 0, ++startId);
        }
        return true;
    }

    /**
     * After a receiver or a service: runs the services that the program starts as time goes on, until none starts
     * and the management server's stand-in receives nothing for a while; prints the screens that the program starts.
     */
    private void runStarted(Application app) throws Exception {
        long deadline = System.currentTimeMillis() + 90_000;
        long quietSince = System.currentTimeMillis();
        int received = received();
        while (System.currentTimeMillis() - quietSince < 4_000 && System.currentTimeMillis() < deadline) {
            if (runNextService(app) || received() != received) {
                received = received();
                quietSince = System.currentTimeMillis();
            }
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("started activity: " + next);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void screenshot(View root) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(property("start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + property("start.png"));
    }
}
