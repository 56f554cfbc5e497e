/*
 * Reads an Account parcelable from the intent's "account" extra and hands it to the re-auth
 * controller. With no extras nothing happens.
 */
package app.jobs;

import android.accounts.Account;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.ServiceContainer;
import util.PlatformCompat;

public class AccountReAuthRequiredJob extends Job {
    private final Intent intent;

    public AccountReAuthRequiredJob(Intent intent, CompletionHandler completionHandler,
                                    JobPriority priority) {
        super(completionHandler, priority);
        this.intent = intent;
    }

    @Override
    protected void execute() {
        // Stays null unless the extra lookup finds an account. The controller is still called
        // whenever extras exist, so it can receive null.
        Account account = null;

        final Bundle bundle = intent.getExtras();
        if (null != bundle) {
            // The typed getParcelable is available from API 33. Older releases go through
            // PlatformCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                account = bundle.getParcelable("account", Account.class);
            } else {
                account = PlatformCompat.getParcelable(bundle, "account");
            }

            // Called whenever the bundle exists, whether or not an account was found.
            ServiceContainer.getInstance().getReAuthController().onAccountReAuthRequired(account);
        }
    }

    @Override
    protected String getJobName() {
        return "AccountReAuthRequiredJob";
    }

}
