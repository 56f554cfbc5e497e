package errors;

import app.device2.UnknownErrorException;

import java.util.List;

/**
 * Sets up and removes split billing: a second APN that carries the traffic of the bound apps and
 * VPN profiles.
 */
public interface BillingProvisioner {

    void provision(String apn, String mcc, String mnc, List<String> vpnProfileNames, List<Integer> vpnProfileIds)
            throws UnknownErrorException;

    void unbindAll() throws UnknownErrorException;
}
