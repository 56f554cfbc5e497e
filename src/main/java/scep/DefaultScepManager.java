/*
 * Concrete ScepManager that adds no behaviour of its own: the constructor forwards every
 * collaborator unchanged to the base class, so all SCEP enrollment, reconciliation and
 * certificate-access logic comes from ScepManager.
 */
package scep;

import app.jobs.JobScheduler;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;

import notifications.NotificationHelper;

import app.credentials.CertAccessManager;
import app.credentials.CertificateInstaller;
import app.credentials.CertificateSetListener;

import activation.VpnProfileManager;

public class DefaultScepManager extends ScepManager {

    public DefaultScepManager(Db database, CertificateInstaller certificateStore, CertAccessManager accessManager, PlatformManager platformManager,
                              MDMInterfaceFactory mdmFactory, JobScheduler scheduler, VpnProfileManager vpnManager,
                              CertificateSetListener[] listeners, NotificationHelper notifier) {
        // Argument order matches the base constructor exactly.
        super(database, certificateStore, accessManager, platformManager, mdmFactory, scheduler, vpnManager, listeners, notifier);
    }

}
