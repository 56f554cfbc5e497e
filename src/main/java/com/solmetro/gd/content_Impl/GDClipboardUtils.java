package com.solmetro.gd.content_Impl;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAndroidAPI;
import com.solmetro.gd.error.GDNotAuthorizedError;

import java.util.Map;

/**
 * Clipboard of the GD text widgets. While the GD policy keeps data inside the container
 * (copyPasteOn is false), text copied in a GD widget stays in the secure clipboard held here and
 * never reaches the system clipboard.
 */
public final class GDClipboardUtils {

    private static GDClipboardUtils instance;

    private final ClipboardManager systemClipboard;
    private CharSequence secureText;

    private GDClipboardUtils(Context context) {
        systemClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static synchronized GDClipboardUtils getInstance(Context context) {
        if (instance == null) {
            instance = new GDClipboardUtils(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Follows the GD policy; before the application is authorized there is no policy and the
     * system clipboard is used.
     */
    public boolean isGDSecureClipBoardEnabled() {
        try {
            Map<String, Object> config = GDAndroid.getInstance().getApplicationConfig();
            return config != null && Boolean.FALSE.equals(config.get(GDAndroidAPI.GDAppConfigKeyPreventDataLeakageOut));
        } catch (GDNotAuthorizedError e) {
            return false;
        }
    }

    public void setText(CharSequence text) {
        if (isGDSecureClipBoardEnabled()) {
            secureText = text;
        } else {
            systemClipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * Null when the clipboard in use holds no text.
     */
    public CharSequence getText() {
        if (isGDSecureClipBoardEnabled()) {
            return secureText;
        }
        ClipData clip = systemClipboard.getPrimaryClip();
        return clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
    }
}
