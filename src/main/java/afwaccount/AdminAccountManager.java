package afwaccount;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.device2.Utils;

import com.brarovia.mobilefusion.client.R;

/**
 * Account management through the admin component.
 */
public class AdminAccountManager implements AccountManagerApi {
    private final Context context;

    public AdminAccountManager(Context context, ComponentName admin) {
        this.context = context;
    }

    @Override
    public void notifyNoAccountsSync() {
        // Called on the activation job's thread, which has no looper: the toast is shown on the main one.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.afw_no_accounts, Toast.LENGTH_LONG).show());
    }

    @Override
    public void notifyNoAccounts() {
        Utils.showToast(context, context.getString(R.string.afw_no_accounts), Toast.LENGTH_LONG);
    }
}
