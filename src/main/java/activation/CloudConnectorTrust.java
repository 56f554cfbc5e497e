/*
 * Supplies the hostname verifier that the shared server-connector base uses for the cloud
 * connector connection. The expected security claims come from the stored MA config data profile.
 * When that value is empty, a claims string is built from the organization's external tenant id
 * instead, and the chosen string is handed to ExpectedHostnameVerifier.
 */
package activation;

import android.text.TextUtils;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.persistence.OrganizationInfoProfile;
import com.garrobex.ema.service.platform.PlatformManager;

import notifications.NotificationHelper;

import permissions.PermissionRequester;

import javax.net.ssl.HostnameVerifier;

import app.proxy.ExpectedHostnameVerifier;

public class CloudConnectorTrust extends AbstractServerConnector {
    public CloudConnectorTrust(Db db, PermissionRequester permissionRequester, PlatformManager platformManager,
                               NotificationHelper notificationHelper) {
        super(db, permissionRequester, platformManager, notificationHelper);
    }

    private String buildOrganizationClaims() {
        OrganizationInfoProfile organizationInfoProfile = (OrganizationInfoProfile) db.getProfile(DbEnum.ORGANIZATION_INFO);
        // The claims combine a fixed locality with the tenant id as OU; a tenant id of "t1" gives
        // "L=Example Cloud Connector;OU=t1".
        return "L=Example Cloud Connector;OU=" + organizationInfoProfile.getExternalTenantId();
    }

    @Override
    protected HostnameVerifier createHostnameVerifier(DirectBootProfile directBootProfile) {
        MaConfigDataProfile maConfigDataProfile = (MaConfigDataProfile) db.getProfile(DbEnum.MACONFIG_DATA);
        String securityClaims = maConfigDataProfile.getZedSecurityClaims();
        // TextUtils.isEmpty is true for both null and "", so either one falls back to the
        // organization-derived claims.
        if(TextUtils.isEmpty(securityClaims)) {
            securityClaims = buildOrganizationClaims();
        }
        return new ExpectedHostnameVerifier(securityClaims);
    }
}
