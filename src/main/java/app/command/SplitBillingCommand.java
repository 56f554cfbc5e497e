/*
 * Rebuilds the billing profile from a generic command's properties, then either provisions billing
 * or tears it down. The stored profile is cleared, refilled item by item, and compared against the
 * current SIM's IMSI. If the profile is enabled, matches, and has APN, MCC and MNC set, the
 * billing service is provisioned with every VPN profile's name and id and the profile is saved.
 * Any other state unbinds billing and clears the stored billing profiles. A null property list
 * leaves the response unmarked.
 */
package app.command;

import android.text.TextUtils;

import app.ServiceContainer;
import app.config.PermissionDeclinedException;
import com.garrobex.ema.service.persistence.BillingProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.VPNCommunication;
import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.CommandGeneric;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;

import errors.BillingProvisioner;
import app.device2.UnknownErrorException;

import java.util.ArrayList;
import java.util.List;

import logging.ReportLogger;

public class SplitBillingCommand extends CommandBase {

    protected CommandGeneric command;
    private final Db database;

    SplitBillingCommand(CommandGeneric command, Db database) {
        super(command.getUri());
        this.command = command;
        this.database = database;
    }

    @Override
    public String getCommandName() {
        return "SplitBillingCommand";
    }

    @Override
    public CommandResult performCommand() {
        CommandResult response = new CommandResult(command.getUri(), getCommandName());
        // The cast relies on the database returning a BillingProfile for this type. clearParams
        // runs before the null check on properties, so even a command without properties resets
        // the in-memory profile, though nothing is saved on that path.
        BillingProfile billing = (BillingProfile) database.getProfileOfType(DbEnum.BILLING_PROFILE);
        billing.clearParams();

        ItemList properties = command.getProperties();
        if (properties != null) {
            for (ConfigItem item : properties.getItem()) {
                applyConfigItem(billing, item);
            }
            try {
                BillingProvisioner billingService = ServiceContainer.getInstance().getPlatformManager().getBillingService();

                // Stays empty when reading the subscription is refused, so any non-empty IMSI in
                // the profile fails the match below and the tear-down branch runs.
                String currentImsi = "";

                try {
                    currentImsi = ServiceContainer.getInstance().getPlatformManager().getDeviceInfo().getSubscriptionInfo().imsi;
                } catch (PermissionDeclinedException e) {
                    logger.logException(e);
                }
                if (billing.isEnabled() && billing.getIMSI() != null && TextUtils.equals(currentImsi, billing.getIMSI())) {
                    if (billing.getAPN() != null && billing.getMCC() != null && billing.getMNC() != null) {
                        List<String> vpnUserNames = new ArrayList<>();
                        List<Integer> vpnProfileIds = new ArrayList<>();
                        // Each VPN profile adds one name and one id at the same index, so the two
                        // lists stay aligned for provision.
                        for (Object profile : database.getProfiles(DbEnum.VPN)) {
                            VPNCommunication vpn = (VPNCommunication) profile;
                            vpnUserNames.add(vpn.getProfileName());
                            vpnProfileIds.add(vpn.getProfileId());
                        }
                        billingService.provision(billing.getAPN(), billing.getMCC(), billing.getMNC(), vpnUserNames, vpnProfileIds);
                        database.saveProfile(billing);
                    } else {
                        // An enabled, matching profile that lacks any of APN, MCC or MNC returns
                        // an error without saving, provisioning or unbinding.
                        response.markError("Error");
                        return response;
                    }
                } else {
                    billingService.unbindAll();
                    database.clearProfiles(DbEnum.BILLING_PROFILE);
                }
                response.markSuccess();
            } catch (UnknownErrorException ex) {
                logger.logException(ex);
                response.markError(ex.getMessage());
            }
        }
        return response;
    }

    /**
     * Copies one property into the profile by its item id. "enable" is always applied, and
     * anything other than "true" in any letter case, including null, parses to false. The other
     * keys skip null values and keep what clearParams left. Unknown ids are logged and ignored.
     */
    private void applyConfigItem(BillingProfile billing, ConfigItem item) {
        switch (item.getItemId()) {
            case "enable":
                String value = BDMIUtils.getItemValueString(item);
                billing.setEnabled(Boolean.parseBoolean(value));
                break;
            case "imsi":
                String imsi = BDMIUtils.getItemValueString(item);
                if (imsi != null) {
                    billing.setIMSI(imsi);
                }
                break;
            case "mcc":
                String mcc = BDMIUtils.getItemValueString(item);
                if (mcc != null) {
                    billing.setMCC(mcc);
                }
                break;
            case "mnc":
                String mnc = BDMIUtils.getItemValueString(item);
                if (mnc != null) {
                    billing.setMNC(mnc);
                }
                break;
            case "secondapn":
                String apn = BDMIUtils.getItemValueString(item);
                if (apn != null) {
                    billing.setAPN(apn);
                }
                break;
            default:
                logger.log(ReportLogger.warningLevel, SplitBillingCommand.class, "Unknown Billing property: " + item.getItemId());
                break;
        }
    }
}
