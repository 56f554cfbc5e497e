/*
 * Holds certificate settings in the string-keyed parameter map inherited from Profile, under a
 * DbEnum chosen by the caller. Plain getters and setters move raw strings under fixed keys.
 * Boolean flags are written with String.valueOf or Boolean.toString and parsed back with false as
 * the fallback. Two nested enums translate between stored strings and typed values. Provider type
 * falls back to DEFAULT for anything unrecognised, and install status falls back to INSTALLED when
 * the key is absent or holds an unknown string.
 */
package com.garrobex.ema.service.persistence;

import logging.ReportLogger;

import java.util.Map;
import java.util.Objects;

public class CertProfile extends Profile
{
    private static final String CERTINSTALL_STATUS = "certInstallStatus";
    private static final String CERT_CREDENTIAL_SERVER_HAS_PASSWORD_KEY = "certCredentialServerHasPassword";
    private static final String CERT_DATA_KEY = "certData";
    public static final String  CERT_NAME_KEY = "certName";
    public static final String  CERT_PROVIDER_DATA_KEY = "certProviderData";
    public static final String  CERT_PROVIDER_TYPE_KEY = "certProviderType";
    private static final String CERT_SIGNATURENAME_KEY = "certSignatureName";
    private static final String CERT_TYPE_KEY = "certType";
    private static final String CERT_USER_OWN_CERT = "userOwnCert";
    public static final String  HIDE_FROM_USER = "hideCertFromUser";
    public static final String  PERSIST_TO_KEY_STORE_KEY = "applyToNativeKeyStore";
    /**
     * This is the same string as CERT_TYPE_KEY, so getCertType and getSmartCredentialCertType read
     * one shared entry, and either setter overwrites it.
     */
    public static final String  SMART_CREDENTIAL_CERT_TYPE_KEY = "certType";
    public static final String  SMART_CREDENTIAL_GROUP_NAME_KEY = "groupName";
    public static final String  SMART_CREDENTIAL_NAME_KEY = "entrustSmartCredentialName";
    public static final String  SMART_CREDENTIAL_URL = "url";
    public static final String  USER_CERT_ITEM_ID = "certificate.uploadedByUser";

    public enum CertificateProviderType
    {
        ENTRUST("entrustSmartCredentialSDK"),
        DEFAULT("");

        private final String mType;

        CertificateProviderType(String type)
        {
            mType = type;
        }

        public String getValue()
        {
            return mType;
        }

        /**
         * Compares case-insensitively against ENTRUST's value; every other input maps to DEFAULT,
         * and null does too because equalsIgnoreCase returns false for it. For example,
         * "EntrustSmartCredentialSDK" gives ENTRUST and "other" gives DEFAULT.
         */
        public static CertificateProviderType fromValue(String type)
        {
            CertificateProviderType certProviderType = ENTRUST;

            if(!certProviderType.getValue().equalsIgnoreCase(type))
            {
                certProviderType = DEFAULT;
            }
            return certProviderType;
        }
    }

    /**
     * The stored names are "true", "false", "not_supported" and "invalid_data". A map entry
     * written as a plain boolean string therefore also resolves to INSTALLED or NOT_INSTALLED.
     */
    public enum CertificateInstallStatus
    {
        INSTALLED(Boolean.TRUE.toString()),
        NOT_INSTALLED(Boolean.FALSE.toString()),
        NOT_SUPPORTED("not_supported"),
        INVALID("invalid_data");

        private final String installStatusName;

        CertificateInstallStatus(final String status)
        {
            installStatusName = status;
        }

        /**
         * Matching is exact and case-sensitive: "false" gives NOT_INSTALLED but "FALSE" throws
         * IllegalArgumentException. A null name throws NullPointerException before the loop, and
         * getInstallStatus relies on that.
         */
        public static CertificateInstallStatus valueOfName(final String name)
        {
            Objects.requireNonNull(name, "CertificateInstallStatus name value is null");
            for(CertificateInstallStatus status : values())
            {
                if(status.getName().equals(name))
                {
                    return status;
                }
            }
            throw new IllegalArgumentException("No CertificateInstallStatus enum value is defined for this string: " + name);
        }

        public String getName()
        {
            return installStatusName;
        }
    }

    /**
     * The passed map becomes the backing store directly, so later setters modify the caller's map.
     */
    public CertProfile(int id, String signature, String type, Map<String, String> parameters, DbEnum dbEnum)
    {
        super(signature, dbEnum);
        this.id = id;
        this.signature = type;
        this.parameters = parameters;
    }

    public CertProfile(String signature, DbEnum dbEnum)
    {
        super(signature, dbEnum);
    }

    /**
     * Falls back to defaultValue only when the key is absent. A present value other than some
     * casing of "true", such as "yes", parses to false.
     */
    private boolean getBooleanConfigValue(String key, boolean defaultValue)
    {
        String value = parameters.get(key);
        return (value != null) ? Boolean.parseBoolean(value) : defaultValue;
    }

    public String getCertCredentialServerHasPassword()
    {
        return parameters.get(CERT_CREDENTIAL_SERVER_HAS_PASSWORD_KEY);
    }

    public String getCertData()
    {
        return parameters.get(CERT_DATA_KEY);
    }

    public String getCertName()
    {
        return parameters.get(CERT_NAME_KEY);
    }

    public String getCertSignatureName()
    {
        return parameters.get(CERT_SIGNATURENAME_KEY);
    }

    public String getCertType()
    {
        return parameters.get(CERT_TYPE_KEY);
    }

    public CertificateProviderType getCertificateProviderType()
    {
        return CertificateProviderType.fromValue(parameters.get(CERT_PROVIDER_TYPE_KEY));
    }

    public boolean getHideCertFromUser()
    {
        return getBooleanConfigValue(HIDE_FROM_USER, false);
    }

    /**
     * An absent key makes valueOfName throw NullPointerException, which maps to INSTALLED without
     * logging. An unrecognised string is logged at error level and also treated as INSTALLED.
     * Example: a stored "TRUE" does not exactly match "true", so it is logged and INSTALLED is
     * returned.
     */
    public CertificateInstallStatus getInstallStatus()
    {
        CertificateInstallStatus status;
        try
        {
            status = CertificateInstallStatus.valueOfName(parameters.get(CERTINSTALL_STATUS));
        }
        catch(NullPointerException e)
        {
            status = CertificateInstallStatus.INSTALLED;
        }
        catch(IllegalArgumentException e)
        {
            ReportLogger.getInstance().log(ReportLogger.errorLevel, getClass(),
                                                 "Unsupported value for certificate install status encountered :" + parameters.get(CERTINSTALL_STATUS));
            status = CertificateInstallStatus.INSTALLED;
        }
        return status;
    }

    public String getSmartCredentialCertType()
    {
        return parameters.get(SMART_CREDENTIAL_CERT_TYPE_KEY);
    }

    public String getSmartCredentialGroupName()
    {
        return parameters.get(SMART_CREDENTIAL_GROUP_NAME_KEY);
    }

    public String getSmartCredentialName()
    {
        return parameters.get(SMART_CREDENTIAL_NAME_KEY);
    }

    public String getSmartCredentialUrl()
    {
        return parameters.get(SMART_CREDENTIAL_URL);
    }

    /**
     * An absent key gives false; only a case-insensitive "true" gives true.
     */
    public boolean getUserOwnCert()
    {
        String value = parameters.get(CERT_USER_OWN_CERT);
        return (value != null && Boolean.parseBoolean(value));
    }

    /**
     * An absent or non-"true" value gives false, the same rule as getUserOwnCert.
     */
    public boolean requireApplyIntoNativeKeyStore()
    {
        String value = parameters.get(PERSIST_TO_KEY_STORE_KEY);
        return (value != null && Boolean.parseBoolean(value));
    }

    public void setCertCredentialServerHasPassword(String value)
    {
        parameters.put(CERT_CREDENTIAL_SERVER_HAS_PASSWORD_KEY, value);
    }

    /**
     * Unlike the other setters, null removes the entry, after which getCertData returns null
     * through the absent key.
     */
    public void setCertData(String value)
    {
        if(value != null)
        {
            parameters.put(CERT_DATA_KEY, value);
        }
        else
        {
            parameters.remove(CERT_DATA_KEY);
        }
    }

    public void setCertName(String value)
    {
        parameters.put(CERT_NAME_KEY, value);
    }

    public void setCertSignatureName(String value)
    {
        parameters.put(CERT_SIGNATURENAME_KEY, value);
    }

    public void setCertType(String value)
    {
        parameters.put(CERT_TYPE_KEY, value);
    }

    /**
     * type must not be null, since getValue is called on it. Storing DEFAULT writes its value,
     * which fromValue maps back to DEFAULT.
     */
    public void setCertificateProviderType(CertificateProviderType type)
    {
        parameters.put(CERT_PROVIDER_TYPE_KEY, type.getValue());
    }

    public void setHideCertFromUser(boolean value)
    {
        parameters.put(HIDE_FROM_USER, String.valueOf(value));
    }

    /**
     * status must not be null. The stored name round-trips through valueOfName in
     * getInstallStatus.
     */
    public void setInstallStatus(CertificateInstallStatus status)
    {
        parameters.put(CERTINSTALL_STATUS, status.getName());
    }

    public void setRequireApplyIntoNativeKeyStore(boolean value)
    {
        parameters.put(PERSIST_TO_KEY_STORE_KEY, String.valueOf(value));
    }

    public void setSmartCredentialCertType(String value)
    {
        parameters.put(SMART_CREDENTIAL_CERT_TYPE_KEY, value);
    }

    public void setSmartCredentialGroupName(String value)
    {
        parameters.put(SMART_CREDENTIAL_GROUP_NAME_KEY, value);
    }

    public void setSmartCredentialName(String value)
    {
        parameters.put(SMART_CREDENTIAL_NAME_KEY, value);
    }

    public void setSmartCredentialUrl(String value)
    {
        parameters.put(SMART_CREDENTIAL_URL, value);
    }

    public void setUserOwnCert(boolean value)
    {
        parameters.put(CERT_USER_OWN_CERT, Boolean.toString(value));
    }
}
