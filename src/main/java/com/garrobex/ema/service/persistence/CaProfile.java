package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import com.garrobex.android.scep.ScepProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * A SCEP profile from the server (CA, subject, key and RA settings, loaded from its configuration items) with the
 * state of its enrollment: RECEIVED until a certificate is enrolled, ENROLLED with the certificate's expiry date,
 * or ERROR with the reason.
 */
public class CaProfile extends Profile implements ScepProfile {

    public enum EnrollmentState {
        RECEIVED,
        ENROLLED,
        ERROR
    }

    public static final SimpleDateFormat EXPIRY_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    private static final String SCEP_PROFILE_NAME_KEY = "scepProfileName";
    private static final String URI_KEY = "uri";
    private static final String CA_IDENTIFIER_KEY = "caIdentifier";
    private static final String SUBJECT_DER_KEY = "subject";
    private static final String SUBJECT_ALT_NAME_DER_KEY = "subjectAlternativeNameDerBase64";
    private static final String CA_FINGERPRINT_KEY = "certificateThumbprint";
    private static final String KEY_TYPE_KEY = "keyAlgorithm";
    private static final String KEY_STRENGTH_KEY = "rsaStrength";
    private static final String KEY_USAGE_KEY = "keyUsage";
    private static final String KEY_EXT_USAGE_KEY = "keyExtUsage";
    private static final String ENCRYPTION_TYPE_KEY = "requestEncryptionAlgorithm";
    private static final String HASH_TYPE_KEY = "requestHashFunction";
    private static final String RA_URL_KEY = "raUrl";
    private static final String HIDE_CERT_FROM_USER_KEY = "hideCertFromUser";
    private static final String AUTOMATIC_RENEWAL_DAYS_KEY = "automaticRenewal";
    private static final String CERTIFICATE_ID_KEY = "certificateId";
    private static final String STATE_KEY = "enrollmentState";
    private static final String EXPIRY_DATE_KEY = "expiryDate";
    private static final String ERROR_REASON_KEY = "errorReason";

    public CaProfile(int id, String name, String signature, Map<String, String> parameters, DbEnum dbEnum) {
        super(name, dbEnum);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }

    public CaProfile(String name, DbEnum dbEnum) {
        super(name, dbEnum);
    }

    @Override
    public String getScepProfileName() {
        String name = parameters.get(SCEP_PROFILE_NAME_KEY);
        return name != null ? name : getProfileName();
    }

    @Override
    public String getUri() {
        return parameters.get(URI_KEY);
    }

    @Override
    public String getCaIdentifier() {
        return parameters.get(CA_IDENTIFIER_KEY);
    }

    @Override
    public String getSubjectDerBase64() {
        return parameters.get(SUBJECT_DER_KEY);
    }

    @Override
    public String getSubjectAlternativeNameDerBase64() {
        return parameters.get(SUBJECT_ALT_NAME_DER_KEY);
    }

    @Override
    public String getCaCertificateFingerprintHex() {
        return parameters.get(CA_FINGERPRINT_KEY);
    }

    @Override
    public int getKeyType() {
        return getInt(KEY_TYPE_KEY);
    }

    @Override
    public int getKeyStrength() {
        return getInt(KEY_STRENGTH_KEY);
    }

    @Override
    public int getKeyUsage() {
        return getInt(KEY_USAGE_KEY);
    }

    @Override
    public int getKeyExtUsage() {
        return getInt(KEY_EXT_USAGE_KEY);
    }

    @Override
    public int getEncryptionType() {
        return getInt(ENCRYPTION_TYPE_KEY);
    }

    @Override
    public int getHashType() {
        return getInt(HASH_TYPE_KEY);
    }

    @Override
    public String getRaUrl() {
        return parameters.get(RA_URL_KEY);
    }

    public void setRaUrl(String raUrl) {
        parameters.put(RA_URL_KEY, raUrl);
    }

    public boolean getHideCertFromUser() {
        return Boolean.parseBoolean(parameters.get(HIDE_CERT_FROM_USER_KEY));
    }

    public int getAutomaticRenewalDays() {
        return getInt(AUTOMATIC_RENEWAL_DAYS_KEY);
    }

    public String getCertificateId() {
        return parameters.get(CERTIFICATE_ID_KEY);
    }

    public EnrollmentState getEnrollmentState() {
        String state = parameters.get(STATE_KEY);
        return state == null ? EnrollmentState.RECEIVED : EnrollmentState.valueOf(state);
    }

    public void setState(EnrollmentState state) {
        parameters.put(STATE_KEY, state.name());
    }

    public boolean isEnrolled() {
        return getEnrollmentState() == EnrollmentState.ENROLLED;
    }

    /**
     * Expiry of the enrolled certificate; null before enrollment.
     */
    public Date getNotAfterDate() {
        String value = parameters.get(EXPIRY_DATE_KEY);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            synchronized (EXPIRY_DATE_FORMATTER) {
                return EXPIRY_DATE_FORMATTER.parse(value);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    public void setExpiryDate(Date expiryDate) {
        synchronized (EXPIRY_DATE_FORMATTER) {
            parameters.put(EXPIRY_DATE_KEY, EXPIRY_DATE_FORMATTER.format(expiryDate));
        }
    }

    public void setErrorReason(String reason) {
        parameters.put(ERROR_REASON_KEY, reason);
    }

    private int getInt(String key) {
        String value = parameters.get(key);
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }
}
