/*
 * Turns IT policy keys into localized strings looked up by resource name; applyMisaBex turns a
 * non-empty ErrorList into a PasswordPolicyException whose error code carries the joined
 * descriptions.
 */
package password;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garrobex.emalib.util.ErrorCode;

import java.util.ArrayList;
import java.util.List;

public class MisaBexHelper {

    public static String getLocalizedValue(Context context, String key, String value) {
        try {
            // Dashes become underscores so the name is a valid resource name; for example key a-b
            // and value c-d give a_b.value.c_d.
            final String tmpKey = key.replaceAll("-", "_") + ".value." + value.replaceAll("-", "_");
            int id = context.getResources().getIdentifier(tmpKey, "string", context.getPackageName());
            // An unknown name yields id 0, and getString(0) throws NotFoundException, so the raw
            // value is returned instead.
            return context.getString(id);
        } catch (Resources.NotFoundException e) {
            // Fall through if there's no translation item available
        }
        return value;
    }

    public static String getDescription(Context context, String key) {
        final String tmpKey = key.replaceAll("-", "_") + ".description";
        int id = context.getResources().getIdentifier(tmpKey, "string", context.getPackageName());
        // A missing description throws NotFoundException to the caller; joinDescriptions then
        // falls back to the key itself.
        return context.getString(id);
    }

    public static void applyMisaBex(Context context, ErrorList errors) throws PasswordPolicyException {
        if (!errors.isEmpty()) {
            String errorMsg = joinDescriptions(context, errors.getErrors());
            final ErrorCode errorCode = ErrorCode.ERROR_IT_POLICY;
            // The descriptions go into the shared ERROR_IT_POLICY constant, while the exception
            // message lists the raw keys.
            errorCode.setErrorValue(errorMsg);
            throw new PasswordPolicyException(errorCode, "Error applying IT policy: " + errors.getErrors());
        }
    }

    private static String joinDescriptions(Context context, List<String> errors) {
        List<String> msgs = new ArrayList<String>();
        for (String key : errors) {
            try {
                msgs.add(getDescription(context, key));
            } catch (Resources.NotFoundException e) {
                msgs.add(key);
            }
        }
        return TextUtils.join("\n", msgs);
    }

}
