/*
 * Keeps VPN settings for the GENERAL_VPN_PROFILE type in the parameters map. Three boolean flags
 * (work use, VPN required, BSCP required) are stored as "true"/"false" and read as false when
 * missing. The lockdown allow list and VPN package name are stored as plain strings.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class GeneralVpnProfile extends Profile {
    private static final String IS_FOR_WORK = "is_for_work";
    private static final String IS_VPN_REQUIRED = "is_vpn_required";
    private static final String IS_BSCP_REQUIRED = "is_bscp_required";
    private static final String LOCKDOWN_ALLOW_LIST = "lockdown_allow_list";
    private static final String PACKAGE_NAME = "package_name";

    public GeneralVpnProfile(int id, String profileVersion, String description, Map<String, String> params) {
        this(profileVersion);
        this.id = id;
        this.signature = description;
        this.parameters = params;
    }

    public GeneralVpnProfile(String profileVersion) {
        super(profileVersion, DbEnum.GENERAL_VPN_PROFILE);
    }

    public void setForWork(final boolean forWork) {
        parameters.put(IS_FOR_WORK, Boolean.toString(forWork));
    }

    /**
     * Returns false when the entry is missing or holds anything other than a case-insensitive
     * "true".
     */
    public boolean isForWork() {
        String value = parameters.get(IS_FOR_WORK);

        return null != value && Boolean.parseBoolean(value);
    }

    public void setVPNRequired(final boolean vpnRequired) {
        parameters.put(IS_VPN_REQUIRED, Boolean.toString(vpnRequired));
    }

    public boolean isVPNRequired() {
        String value = parameters.get(IS_VPN_REQUIRED);

        return null != value && Boolean.parseBoolean(value);
    }

    public void setBSCPRequired(final boolean bscpRequired) { parameters.put(IS_BSCP_REQUIRED, Boolean.toString(bscpRequired)); }

    public boolean isBSCPRequired() {
        String value = parameters.get(IS_BSCP_REQUIRED);

        return null != value && Boolean.parseBoolean(value);
    }

    /**
     * The allow list is stored exactly as given, with no parsing or validation here;
     * getLockdownAllowList returns null when it was never set.
     */
    public void setLockDownAllowList(final String lockdownAllowList) { parameters.put(LOCKDOWN_ALLOW_LIST, lockdownAllowList); }

    public String getLockdownAllowList() {return parameters.get(LOCKDOWN_ALLOW_LIST);}

    public void setVPNPackageName(final String packageName) { parameters.put(PACKAGE_NAME, packageName); }

    public String getVPNPackageName() { return parameters.get(PACKAGE_NAME);}
}
