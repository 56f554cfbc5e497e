/*
 * Wraps the parameter map inherited from Profile, tagged DbEnum.BULK_DATA, with typed accessors
 * for bulk, Android management and zero-touch enrollment settings. Each getter reads one fixed key
 * and its setter writes that same key, so values persist only through the shared map. Text values
 * come back exactly as stored, or null when the key was never set. The three enrollment flags are
 * saved as "true" or "false" and read back with Boolean.parseBoolean.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class BulkProfile extends Profile
{
    /**
     * These key strings are public so other code can address the same map entries directly.
     * Changing one stops maps saved under the old key from being read.
     */
    public static final String AM_ENROLLMENT = "am.enrollment";
    public static final String AM_PERIMETER_ID = "am.perimeterId";
    public static final String AM_SECRET = "am.secret";
    public static final String AM_URL = "am.url";
    public static final String AM_USERID = "am.userId";
    public static final String BULK_ENROLLMENT = "bulk.enrollment";
    public static final String BULK_HOST = "bulk.host";
    public static final String BULK_USERNAME = "bulk.username";
    public static final String CA_THUMB_PRINT = "bulk.ca_thumbprint";
    public static final String SSL_STC = "bulk.stc";
    public static final String SSL_THUMB_PRINT = "bulk.thumbprint";
    public static final String UMC_SECRET = "bulk.umc.secret";
    public static final String ZT_ENROLLMENT = "zt.enrollment";

    /**
     * Rebuilds a profile from stored data. The delegating call fixes the DbEnum, then id and
     * parameters are replaced. The passed map itself becomes the backing store, so later setters
     * write into the caller's map.
     */
    public BulkProfile(int id, String signature, String type, Map<String, String> parameters)
    {
        this(signature);
        this.id = id;
        this.signature = type;
        this.parameters = parameters;
    }

    public BulkProfile(String signature)
    {
        super(signature, DbEnum.BULK_DATA);
    }

    public String getAndroidMgmtPassword()
    {
        return parameters.get(AM_SECRET);
    }

    public String getAndroidMgmtPerimeterId()
    {
        return parameters.get(AM_PERIMETER_ID);
    }

    public String getAndroidMgmtUrl()
    {
        return parameters.get(AM_URL);
    }

    public String getAndroidMgmtUserId()
    {
        return parameters.get(AM_USERID);
    }

    public String getBulkHost()
    {
        return parameters.get(BULK_HOST);
    }

    public String getBulkUsername()
    {
        return parameters.get(BULK_USERNAME);
    }

    public String getCACertificateThumbPrint()
    {
        return parameters.get(CA_THUMB_PRINT);
    }

    public String getCertificateThumbPrint()
    {
        return parameters.get(SSL_THUMB_PRINT);
    }

    public String getSTC()
    {
        return parameters.get(SSL_STC);
    }

    public String getUMCSecret()
    {
        return parameters.get(UMC_SECRET);
    }

    /**
     * A missing key gives null, which parseBoolean turns into false. Only "true" in any casing
     * gives true.
     */
    public boolean isAndroidMgmtEnrollment()
    {
        return Boolean.parseBoolean(parameters.get(AM_ENROLLMENT));
    }

    public boolean isBulkEnrollment()
    {
        return Boolean.parseBoolean(parameters.get(BULK_ENROLLMENT));
    }

    public boolean isZeroTouchEnrollment()
    {
        return Boolean.parseBoolean(parameters.get(ZT_ENROLLMENT));
    }

    /**
     * Stored as "true" or "false" so the is-methods can parse it back; the other two flag setters
     * follow the same form.
     */
    public void setAndroidMgmtEnrollment(boolean value)
    {
        parameters.put(AM_ENROLLMENT, Boolean.toString(value));
    }

    public void setAndroidMgmtPassword(String value)
    {
        parameters.put(AM_SECRET, value);
    }

    public void setAndroidMgmtPerimeterId(String value)
    {
        parameters.put(AM_PERIMETER_ID, value);
    }

    public void setAndroidMgmtUrl(String value)
    {
        parameters.put(AM_URL, value);
    }

    public void setAndroidMgmtUserId(String value)
    {
        parameters.put(AM_USERID, value);
    }

    public void setBulkEnrollment(boolean value)
    {
        parameters.put(BULK_ENROLLMENT, Boolean.toString(value));
    }

    public void setBulkHost(String value)
    {
        parameters.put(BULK_HOST, value);
    }

    public void setBulkUsername(String value)
    {
        parameters.put(BULK_USERNAME, value);
    }

    public void setCACertificateThumbPrint(String value)
    {
        parameters.put(CA_THUMB_PRINT, value);
    }

    public void setCertificateThumbPrint(String value)
    {
        parameters.put(SSL_THUMB_PRINT, value);
    }

    public void setSTC(String value)
    {
        parameters.put(SSL_STC, value);
    }

    public void setUMCSecret(String value)
    {
        parameters.put(UMC_SECRET, value);
    }

    public void setZeroTouchEnrollment(boolean value)
    {
        parameters.put(ZT_ENROLLMENT, Boolean.toString(value));
    }
}
