package com.samsung.android.knox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.keystore.TimaKeystore;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's EnterpriseKnoxManager on a device that has no Knox: one manager for the
// device and one for the parent profile, each handing out the same in-memory policy objects every time, one
// container manager per container id and one VPN policy per VPN package and container, each VPN policy request
// answered with the bind result broadcasts.
public class EnterpriseKnoxManager {

    private static EnterpriseKnoxManager instance;
    private static EnterpriseKnoxManager parentInstance;

    private final Context context;
    private final AdvancedRestrictionPolicy advancedRestrictionPolicy = new AdvancedRestrictionPolicy();
    private final AuditLog auditLog = new AuditLog();
    private final CertificatePolicy certificatePolicy = new CertificatePolicy();
    private final ClientCertificateManager clientCertificateManager = new ClientCertificateManager();
    private final EnterpriseBillingPolicy enterpriseBillingPolicy = new EnterpriseBillingPolicy();
    private final TimaKeystore timaKeystore = new TimaKeystore();
    private final Map<Integer, KnoxContainerManager> containerManagers = new HashMap<>();
    private final Map<String, GenericVpnPolicy> vpnPolicies = new HashMap<>();

    private EnterpriseKnoxManager(Context context) {
        this.context = context;
    }

    public static synchronized EnterpriseKnoxManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseKnoxManager(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized EnterpriseKnoxManager getParentInstance(Context context) {
        if (parentInstance == null) {
            parentInstance = new EnterpriseKnoxManager(context.getApplicationContext());
        }
        return parentInstance;
    }

    public synchronized KnoxContainerManager getKnoxContainerManager(int containerId) {
        KnoxContainerManager manager = containerManagers.get(containerId);
        if (manager == null) {
            manager = new KnoxContainerManager(context);
            containerManagers.put(containerId, manager);
        }
        return manager;
    }

    public synchronized GenericVpnPolicy getGenericVpnPolicy(String vpnPackage, int containerId) {
        String key = vpnPackage + ":" + containerId;
        GenericVpnPolicy policy = vpnPolicies.get(key);
        if (policy == null) {
            policy = new GenericVpnPolicy();
            vpnPolicies.put(key, policy);
        }
        // Knox binds to the VPN client's service and reports the bind under its own action; a client that is not
        // installed cannot be bound, and that is reported under the older MDM action too, as the receiver waits for
        // a bound result or for both.
        boolean bound;
        try {
            context.getPackageManager().getPackageInfo(vpnPackage, 0);
            bound = true;
        } catch (PackageManager.NameNotFoundException e) {
            bound = false;
        }
        context.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.VPN_BIND_RESULT")
                .putExtra("com.samsung.android.knox.intent.extra.VPN_BIND_VENDOR", vpnPackage)
                .putExtra("com.samsung.android.knox.intent.extra.VPN_BIND_STATUS", bound));
        if (!bound) {
            context.sendBroadcast(new Intent("com.samsung.android.mdm.VPN_BIND_RESULT")
                    .putExtra("vpn_bind_vendor", vpnPackage).putExtra("vpn_bind_status", false));
        }
        return policy;
    }

    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() {
        return advancedRestrictionPolicy;
    }

    public AuditLog getAuditLogPolicy() {
        return auditLog;
    }

    public CertificatePolicy getCertificatePolicy() {
        return certificatePolicy;
    }

    public ClientCertificateManager getClientCertificateManagerPolicy() {
        return clientCertificateManager;
    }

    public EnterpriseBillingPolicy getEnterpriseBillingPolicy() {
        return enterpriseBillingPolicy;
    }

    public TimaKeystore getTimaKeystorePolicy() {
        return timaKeystore;
    }
}
