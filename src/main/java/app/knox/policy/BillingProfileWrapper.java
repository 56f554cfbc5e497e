/*
 * Wraps an EnterpriseBillingProfile so that adding APNs is logged with the list size before the
 * call is passed on.
 */
package app.knox.policy;

import com.samsung.android.knox.net.billing.EnterpriseApn;
import com.samsung.android.knox.net.billing.EnterpriseBillingProfile;

import java.util.List;

public class BillingProfileWrapper extends BaseWrapper {

    private final EnterpriseBillingProfile delegate;

    public BillingProfileWrapper(EnterpriseBillingProfile delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_EnterpriseBillingProfile.";
    }

    public void addApnsToProfile(List<EnterpriseApn> list) {
        // Calling size() here means a null list throws NullPointerException before the delegate is
        // reached.
        log("addApnsToProfile. " + list.size());
        delegate.addApnsToProfile(list);
    }
}
