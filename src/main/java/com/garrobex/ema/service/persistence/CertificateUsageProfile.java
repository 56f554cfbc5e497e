/*
 * Reads certificate-usage settings from the inherited parameter map, tagged
 * DbEnum.CERTIFICATE_USAGE_PROFILE: certificate alias, GUID, type, destination URI and a
 * comma-separated app list. Values are only read here, and the constants name keys and values for
 * callers.
 */
package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CertificateUsageProfile extends Profile
{
    public static final String APP_LIST_KEY = "appList";
    public static final String CERT_ALIAS_KEY = "certificateName";
    public static final String CERT_GUID_KEY = "certificateGuid";
    public static final String CERT_TYPE_KEY = "certificateType";
    public static final String DESTINATION_URI_KEY = "destinationuri";
    public static final String TYPE_MANUAL_INPUT_VALUE = "MANUAL_INPUT";
    public static final String TYPE_SELECT_EXISTING_VALUE = "SELECT_EXISTING";
    public static final String NONE_VALUE = "NONE";
    public static final String ANY_VALUE = "ANY";

    public CertificateUsageProfile(int id, String signature, String type, Map<String, String> parameters)
    {
        this(signature);
        this.id = id;
        this.signature = type;
        this.parameters = parameters;
    }

    public CertificateUsageProfile(String signature)
    {
        super(signature, DbEnum.CERTIFICATE_USAGE_PROFILE);
    }

    /**
     * Null or empty text gives an immutable empty list. Otherwise commons-lang split drops empty
     * tokens but keeps surrounding spaces: "a,,b" yields [a, b], and "a, b" yields ["a", " b"].
     * The result is fixed-size, so callers cannot add to it.
     */
    public List<String> getAppList()
    {
        String appList = parameters.get(APP_LIST_KEY);
        return ((!TextUtils.isEmpty(appList)) ? Arrays.asList(StringUtils.split(appList, ",")) : Collections.<String>emptyList());
    }

    public String getCertAlias()
    {
        return parameters.get(CERT_ALIAS_KEY);
    }

    public String getCertGuid()
    {
        return parameters.get(CERT_GUID_KEY);
    }

    public String getCertType()
    {
        return parameters.get(CERT_TYPE_KEY);
    }

    public String getDestinationUri()
    {
        return parameters.get(DESTINATION_URI_KEY);
    }
}
