package activation;

import android.text.TextUtils;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;

import notifications.NotificationHelper;

import permissions.PermissionRequester;

import app.proxy.MdmHostnameVerifier;

import javax.net.ssl.HostnameVerifier;

/**
 * This class creates a {@link MdmHostnameVerifier} instance with the configuration from the
 * activation information of a {@link DirectBootProfile}.
 */
public class HostnameVerifierFactory extends AbstractServerConnector
{
    public HostnameVerifierFactory(Db db, PermissionRequester permissionRequester,
        PlatformManager platformManager, NotificationHelper notificationHelper)
    {
        super(db, permissionRequester, platformManager, notificationHelper);
    }

    /**
     * Builds the verifier from the profile's trust claim and enrollment reference identifier.
     */
    @Override
    protected HostnameVerifier createHostnameVerifier(DirectBootProfile profile)
    {
        String enrollmentRefId = profile.getEnrollmentReferenceIdentifier();
        String securityTrustClaim = profile.getSecurityTrustClaim();

        // A bare trust claim is treated as an organizational unit
        if (!TextUtils.isEmpty(securityTrustClaim) && !securityTrustClaim.contains("="))
        {
            // A claim with no "=" is taken as a bare organizational unit, so "Sales" becomes
            // "OU=Sales". A claim such as "CN=host" is kept as is, and a null or empty claim
            // passes through unchanged.
            securityTrustClaim = "OU=" + securityTrustClaim;
        }

        return new MdmHostnameVerifier(securityTrustClaim, enrollmentRefId);
    }
}
