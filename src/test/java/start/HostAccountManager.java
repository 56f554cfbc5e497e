package start;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part: as Android's account service does, the device knows the account authenticators of its installed
 * packages, each enabled authenticator service with the account type of its meta-data (Robolectric's knows only the
 * ones a test adds); so Play services' work account authenticator is known once its work account service enables it.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AuthenticatorDescription[] getAuthenticatorTypes() {
        List<AuthenticatorDescription> known = new ArrayList<>(Arrays.asList(super.getAuthenticatorTypes()));
        for (ResolveInfo found : RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT), PackageManager.GET_META_DATA)) {
            known.add(new AuthenticatorDescription(found.serviceInfo.metaData.getString(AccountManager.AUTHENTICATOR_META_DATA_NAME),
                    found.serviceInfo.packageName, 0, 0, 0, 0));
        }
        return known.toArray(new AuthenticatorDescription[0]);
    }
}
