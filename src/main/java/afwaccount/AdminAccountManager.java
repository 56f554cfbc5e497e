package afwaccount;

import android.content.ComponentName;
import android.content.Context;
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
        Toast.makeText(context, R.string.afw_no_accounts, Toast.LENGTH_LONG).show();
    }

    @Override
    public void notifyNoAccounts() {
        Utils.showToast(context, context.getString(R.string.afw_no_accounts), Toast.LENGTH_LONG);
    }
}
