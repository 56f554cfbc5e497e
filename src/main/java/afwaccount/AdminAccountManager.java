package afwaccount;

import android.content.ComponentName;
import android.content.Context;

/**
 * Account management through the admin component.
 */
public class AdminAccountManager implements AccountManagerApi {

    public AdminAccountManager(Context context, ComponentName admin) {
    }
}
