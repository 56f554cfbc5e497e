/*
 * Holds an EnterpriseKnoxManager and hands out the policy objects it owns, logging each request.
 * These include the VPN policy that GenericVpnPolicyWrapper wraps and the billing policy that
 * BillingPolicyWrapper wraps. The manager comes from one of three constructors or from the static
 * wrapInstance: the Context constructor and wrapInstance both use getInstance, the boolean
 * constructor picks getParentInstance or getInstance, and the third takes a manager already
 * obtained. getKnoxManager exposes that same object directly.
 */
package app.knox.policy;

import android.content.Context;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.keystore.TimaKeystore;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

public class KnoxManagerWrapper extends BaseWrapper {

    /**
     * Set once in each constructor; every getter reads it and none replaces it.
     */
    private final EnterpriseKnoxManager delegate;

    public KnoxManagerWrapper(Context ctx) {
        super();
        this.delegate = EnterpriseKnoxManager.getInstance(ctx);
    }

    /**
     * Stores the given manager without logging or a null check.
     */
    public KnoxManagerWrapper(EnterpriseKnoxManager knoxManager) {
        super();
        this.delegate = knoxManager;
    }

    public KnoxManagerWrapper(boolean forParent, Context ctx) {
        if (forParent) {
            log("getParentInstance()");
            delegate = EnterpriseKnoxManager.getParentInstance(ctx);
        } else {
            log("getInstance()");
            delegate = EnterpriseKnoxManager.getInstance(ctx);
        }
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_EnterpriseKnoxManager.";
    }

    /**
     * Gives the same result as new KnoxManagerWrapper(ctx): it fetches the regular instance, then
     * goes through the manager-taking constructor.
     */
    public static KnoxManagerWrapper wrapInstance(Context ctx) {
        EnterpriseKnoxManager knoxManager = EnterpriseKnoxManager.getInstance(ctx);
        return new KnoxManagerWrapper(knoxManager);
    }

    public GenericVpnPolicy getGenericVpnPolicy(String vpnPackage, int containerId) {
        log("getGenericVpnPolicy. " + vpnPackage + ", " + containerId);
        return delegate.getGenericVpnPolicy(vpnPackage, containerId);
    }

    public EnterpriseBillingPolicy getEnterpriseBillingPolicy2() {
        log("getEnterpriseBillingPolicy()");
        return delegate.getEnterpriseBillingPolicy();
    }

    public ClientCertificateManager getClientCertificateManager() {
        // The method name drops the Policy suffix that the delegate method carries; the log
        // message names the delegate method.
        log("getClientCertificateManagerPolicy()");
        return delegate.getClientCertificateManagerPolicy();
    }

    public CertificatePolicy getCertificatePolicy() {
        log("getCertificatePolicy()");
        return delegate.getCertificatePolicy();
    }

    public TimaKeystore getTimaKeystorePolicy2() {
        log("getTimaKeystorePolicy()");
        return delegate.getTimaKeystorePolicy();
    }

    /**
     * Returns the wrapped manager itself without logging, so calls made on it bypass this
     * wrapper's messages.
     */
    public EnterpriseKnoxManager getKnoxManager() {
        return delegate;
    }

    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy2() {
        log("getAdvancedRestrictionPolicy()");
        return delegate.getAdvancedRestrictionPolicy();
    }

    /**
     * The only synchronized method here. Concurrent calls on the same wrapper run one at a time,
     * locked on this object, while the other getters take no lock.
     */
    public synchronized KnoxContainerManager getKnoxContainerManager(int containerId) {
        log("getKnoxContainerManager. " + containerId);
        return delegate.getKnoxContainerManager(containerId);
    }
}
