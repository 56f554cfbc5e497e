/*
 * Collects static helpers: byte reordering and hex formatting, reading the mobile country code,
 * showing toasts from a background thread, zip validation, recursive file deletion, a device-model
 * check and notification building. Each toast runs on its own short-lived ToastThread, whose
 * looper shows one toast and then quits about ten seconds later. A shared ReportLogger records
 * failures and notable outcomes.
 */
package app.device2;

import com.garrobex.emalib.util.SecureByteValue;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.garrobex.emalib.util.SecureCharValue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import logging.ReportLogger;

public final class Utils {
    private static final ReportLogger logger = ReportLogger.getInstance();
    public static boolean verbose = false;

    /**
     * Each instance shows at most one toast. It holds either a view or a text, and its looper
     * handles the single message sent from onLooperPrepared.
     */
    private static class ToastThread extends HandlerThread {
        private final Context context;
        private int duration;
        private CharSequence text;
        private View view;

        @Deprecated
        ToastThread(Context context, View view) {
            super("");
            this.context = context;
            this.view = view;
        }

        ToastThread(Context context, CharSequence text, int duration) {
            super("");
            this.context = context;
            this.text = text;
            this.duration = duration;
        }

        private void showText() {
            Toast.makeText(this.context, this.text, this.duration).show();
        }

        @Override // android.os.HandlerThread
        protected void onLooperPrepared() {
            // The Handler is bound to this thread's own looper, so the toast is created on a
            // thread that has a Looper, as Toast requires.
            new Handler(getLooper()) {
                private void waitAndQuit() {
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                        // On interrupt the interrupt flag is restored and the looper quits without
                        // waiting out the full delay.
                        Utils.logger.logException(e);
                        Thread.currentThread().interrupt();
                    }
                    ToastThread.this.quit();
                }

                @Override // android.os.Handler
                public void handleMessage(Message message) {
                    // A view takes precedence over text. With neither set nothing is shown, but
                    // the thread is still scheduled to quit.
                    if (ToastThread.this.view != null) {
                        Toast toast = new Toast(ToastThread.this.context);
                        toast.setGravity(16, 0, 0);
                        toast.setDuration(1);
                        // Custom-view toasts are shown only below Android R; from R on only a
                        // warning is logged.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            CompatHelper.setView(toast, ToastThread.this.view);
                            toast.show();
                        } else {
                            Utils.logger.logMessage(ReportLogger.warningLevel, getClass(), "");
                        }
                    } else if (ToastThread.this.text != null) {
                        ToastThread.this.showText();
                    }
                    // Quitting runs on a separate thread so the ten-second sleep does not block
                    // this looper while the toast is showing. Without quit() the HandlerThread
                    // would never end.
                    new Thread(() -> waitAndQuit()).start();
                }
            }.sendMessage(new Message());
        }
    }

    private Utils() {
    }

    /**
     * Reorders the bytes with interleave before wrapping them, so the SecureCharValue receives the
     * front/back alternating order, not the input order.
     */
    public static SecureCharValue toSecureChars(byte[] bytes) {
        return new SecureCharValue(interleave(bytes));
    }

    public static String toHex(byte[] bytes) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking the int-promoted byte keeps both indices in 0..15 even for negative bytes.
            // For example, 0xAB (-85) gives high 10 and low 11, written "ab". Output is always two
            // lowercase characters per byte.
            int high = (b & 240) >> 4;
            int low = b & 15;
            sb.append(hexDigits[high]);
            sb.append(hexDigits[low]);
        }
        return sb.toString();
    }

    // The first three digits of the network operator are the mobile country code.
    public static String getMobileCountryCode(TelephonyManager manager) {
        // Null, or a string shorter than three characters, is returned unchanged; "12345" gives
        // "123".
        String networkOperator = manager.getNetworkOperator();
        return networkOperator != null && networkOperator.length() >= 3 ? networkOperator.substring(0, 3)
                : networkOperator;
    }

    @Deprecated
    public static void showViewToast(Context context, View view) {
        new ToastThread(context, view).start();
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        new ToastThread(context, text, duration).start();
    }

    public static String formatParts(String value) {
        if (value == null) {
            return "";
        }
        String[] split = Pattern.compile("", 16).split(value);
        StringBuilder sb = new StringBuilder();
        for (String part : split) {
            sb.append(String.format("", part));
        }
        return sb.toString();
    }

    public static Notification buildWithIcon(Notification.Builder builder, int icon) {
        // The caller's builder is modified as well, and keeps the icon after this returns.
        builder.setSmallIcon(icon);
        return builder.build();
    }

    public static boolean isValidZip(String path) {
        ZipFile zipFile;
        boolean valid;
        ZipFile candidate = null;
        // A path counts as valid when ZipFile can open it; an IOException is logged as a warning
        // and gives false. When opening fails, candidate stays null and no close is attempted.
        // When it succeeds, the file is closed at once and a close failure is ignored.
        try {
            candidate = new ZipFile(path);
            zipFile = candidate;
            valid = true;
        } catch (IOException e) {
            logger.logWithError(ReportLogger.warningLevel, Utils.class, "", e);
            zipFile = candidate;
            valid = false;
        }
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException ignored) {
            }
        }
        return valid;
    }

    public static String wrap(String value) {
        // Java string concatenation turns a null value into the quoted text "null".
        return "\"" + value + "\"";
    }

    public static String format(String pattern, Object... args) {
        // A fixed locale keeps the formatted output independent of the device's default locale.
        return String.format(Locale.CANADA, pattern, args);
    }

    // Alternates bytes taken from the front and the back of the input.
    public static byte[] interleave(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        int outIndex = 0;
        int back = bytes.length - 1;
        // Example: {1,2,3,4,5} gives {1,5,2,4,3} and {1,2,3,4} gives {1,4,2,3}. With an odd length
        // the middle byte is written once because front equals back. An empty array returns an
        // empty array.
        for (int front = 0; front <= back; front++) {
            result[outIndex] = bytes[front];
            if (front != back) {
                result[outIndex + 1] = bytes[back];
            }
            outIndex += 2;
            back--;
        }
        return result;
    }

    public static boolean deleteRecursively(File file) {
        // Deletes children depth-first and stops at the first child that can't be deleted,
        // returning false and leaving the remaining entries in place. A plain file skips the loop
        // and is deleted directly.
        if (file != null && file.isDirectory()) {
            for (String name : file.list()) {
                if (!deleteRecursively(new File(file, name))) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    public static boolean isBlacklistedDevice() {
        // Compares Build.MODEL, upper-cased in the English locale and passed through the replace,
        // against a fixed list. A match is logged at info level and returns true.
        if (Arrays.asList(new String[]{"", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", ""})
                .contains(Build.MODEL.toUpperCase(Locale.ENGLISH).replace("", ""))) {
            logger.logMessage(ReportLogger.infoLevel, Utils.class, "");
            return true;
        }
        return false;
    }

    /**
     * Decoder for hidden strings: hidden strings stay hidden, so it decodes nothing and hands the input back
     * unchanged.
     */
    public static SecureByteValue decode(byte[] bytes) {
        return new SecureByteValue(bytes, false);
    }
}
