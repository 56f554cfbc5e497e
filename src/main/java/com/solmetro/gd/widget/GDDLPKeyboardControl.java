package com.solmetro.gd.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.widget.TextView;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAndroidAPI;
import com.solmetro.gd.error.GDNotAuthorizedError;

import java.util.Map;

/**
 * Applies the GD keyboard policy to the GD text widgets: in keyboard restricted mode the keyboard
 * may not learn from what is typed nor insert rich content, and with dictation prevented the
 * keyboard is asked to hide its microphone key.
 */
public final class GDDLPKeyboardControl {

    private static final GDDLPKeyboardControl instance = new GDDLPKeyboardControl();

    private GDDLPKeyboardControl() {
    }

    public static GDDLPKeyboardControl getInstance() {
        return instance;
    }

    /**
     * Before the application is authorized there is no policy, and no restriction is set.
     */
    private static boolean isSet(String key) {
        try {
            Map<String, Object> config = GDAndroid.getInstance().getApplicationConfig();
            return config != null && Boolean.TRUE.equals(config.get(key));
        } catch (GDNotAuthorizedError e) {
            return false;
        }
    }

    public void configureDLPKeyboardOptions(TextView view) {
        if (isSet(GDAndroidAPI.GDAppConfigKeyAndroidKeyboardRestrictedMode)) {
            view.setImeOptions(view.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        }
        if (isSet(GDAndroidAPI.GDAppConfigKeyPreventAndroidDictation)) {
            view.setPrivateImeOptions("nm");
        }
    }

    public InputConnection configureInputConnection(InputConnection connection, Context context) {
        if (connection == null || !isSet(GDAndroidAPI.GDAppConfigKeyAndroidKeyboardRestrictedMode)) {
            return connection;
        }
        return new InputConnectionWrapper(connection, false) {
            @Override
            public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
                return false;
            }
        };
    }
}
