/*
 * Obtains Knox license entries for one configured key type and stores their license ids in the
 * enrolment profile. A caller first calls getKnoxLicenseKey, which either asks the server through
 * the interface factory or, offline for the all and standard types, builds fixed default entries.
 * The resulting map is then passed to storeKnoxLicenseId together with a Db. Server entries from
 * non-production requests are decrypted with an RSA private key built from an embedded Base64
 * PKCS#8 string. The key type fixed at construction decides both which keys are fetched and which
 * ids are saved.
 */
package com.garrobex.ema.service.core.enrollment;

import android.annotation.SuppressLint;
import android.util.Base64;

import common.KnoxKeyException;
import app.device2.NetworkException;
import common.SecureValueFactory;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.SecureCharValue;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.config.KnoxLicenseException;

import x1.KnoxLicenseEntry;
import x1.KnoxLicenseRequest;
import x1.KnoxLicenseResponse;

import logging.ReportLogger;

public class KnoxKeyLicenseManager {
    private final static ReportLogger logger2 = ReportLogger.getInstance();
    /**
     * Set once in the constructor. Fetching and storing both branch on it, and a type other than
     * all, standard or kpedualdar fetches nothing and yields an empty map.
     */
    private final KnoxLicenseKeyType licenseKeyType;
    /**
     * Asked for an interface on every server request instead of one being held between calls.
     */
    private final MDMInterfaceFactory interfaceFactory;

    public KnoxKeyLicenseManager(KnoxLicenseKeyType licenseKeyType, MDMInterfaceFactory interfaceFactory) {
        this.licenseKeyType = licenseKeyType;
        this.interfaceFactory = interfaceFactory;
    }

    /**
     * Builds the RSA private key used by decrypt from the embedded Base64 text held in a
     * SecureCharValue, so the character copy can be wiped once decoded.
     */
    private PrivateKey loadPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecureCharValue key = SecureValueFactory.fromBytes("MIvIAABkhi90AEASBcgSAEAIACrNg+kv\nDzWupDfMfJ755+DoMaR7/i5WvZFqwo01Z6aZahwdED3NmW+ciYmCIZ2JwCmZz6Dq\nWQSoS8qGRpVmZDTyquuYbG1p+JzLgdWRAMq24t67QlOHmClypAnTaACIjzQOEBJv\n1mZn36a3QB730uz1/Vjw1joNKkC2+Ncb+IbEAMAEgEAMj4ddakNdoddUKN319S5O\n001HMJ7sFVpgaLHagtiUuHxr5EW3RJH9Pzv+NZaW5P6Qui/zD3UlPqxSUAVXmKYu\nXDXrPF+385rqi4BFzebY+C3Enj+ZBIfuwZOypVz5L7yjejUnLvNnbIzWYPGpjVCW\nkJikoxlPTMo680bwBtz+QBQhHxTcb9oPy1Rb7OM6X2W1uzl8ti8CziH+vLMqJb2P\nU5637CF9Pfsyk71EfexrJ8HsBsga+zkJvfa/kfTL8he7bKgDrAYkYeuwch6xrko1\nI2vI718vnpfZEt6JK6FjTD5Pt+nDcrE9YVHddkpK1rA+KQqjx+6jdXcN0t4JsOP3\nmucowBQTQo2QMs3clrHx2NuqEe7OOpyFNtkur8wtxyGfVsE9PSsbPEa5VXpfAjEw\nFHc0CCjOMJ1am3vmbmafkpR88mpYQBCl/eVdi2qX9LJdSYXSwUFr+03W/v2OaZ1b\ntvQPhSdLqWaiq10w4MdOWeODvX5tlQKiFoTBRRyri1cj48wlqSBRAGX08MWsKr1U\n8nbp8Y7Bsdc4CBxbrE7bGy2pE8h1jUbRmrwgf70kxIH1IUm03oDURY63Uox8sHJv\nxjspYTNjNNv=UqemikvYfZc7rGo0myeK9WSpKtAB17Sq/8Hl/sf+eBQl\nncT2e2LwLW+5MLzvW5Y669/HOszoVNOhyMxgKOZMd2AoBuCSMnxwssAvQvlEBlWS\nZkhqCGqcGRi7qPs+xO0yRoYZsU6+GKpUePIx1XxVCE5MmoSkMU/A5dPOUwP1EAxa\nBgKcuuf6m7F+FPastFzbHtI25zz1KC4j76Y6fv2uL+YmEls2JZMyGBGiFo6ZqGs+\ntcdWqw2D5ddJ2YUYZIx0YFyMCgKEjkG5JqmbRt4jeTHsEHpkfdV3Ctln3I6OQ1mX\nqxnzlk+f8/V0naMndal2FzPc4KNfUkSLf3hkRmbwM7vbPSjkJQBQbnUPQ2JZ7ZeR\nq/Rdy39O/SHhw6yS8dJhavR5gqdoB4Db42TyFnvob6Oczr5C75IiZWzIEGIfXVSw\nCb4gsoAiDgKqq117I9yjCNBeGRBm8xEhEoYSwDVfYDlt4BJEJxlwQUrTC0+gKAa+\nCk/9BvAj6e8YrXLTigGQpwWa00QEx6FSILpS8Gz+eWVoQlCdw2y8/qG70aiyfzmz\n5a/FtKA6odMNugekr1msStB5Nl8iZHtj8J7hFZxs1tb00LmGZotLVwAgCABgXR48\nqW9cYS3fbwuZ1IlvKuaMTk2GIGfXZv49PTeCeGUXTS8TsU4A/mmPra5PmDQBqkeU\nPqE7T1NQCAb4b0GUKco8PJdS7DBdbKaRVietbR+F00xncORrUQbZcgrBm2ldFsRm\nmeErcF6OFRH+f4BGYinaqPE7OuO8niI3lOdJUaxQBoAgjgwKCAFQBwGkqgNDBQEI"
                .getBytes());

        // The Base64 text is decoded to raw PKCS#8 bytes before the spec is built, because
        // KeyFactory expects binary DER input, not text.
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(key.getUtf8Bytes(), Base64.DEFAULT));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        // Wiping here, before generatePrivate, is possible because the spec already holds its own
        // decoded bytes and no longer needs the secure value.
        key.wipe();
        return kf.generatePrivate(spec);
    }

    /**
     * Create license keys when it's requested offline
     */
    private Map<KnoxLicenseKeyType, KnoxLicenseEntry> createDefaultLicenseKeys() {
        // Offline fallback used by getKnoxLicenseKey. For example, type standard yields one entry
        // keyed standard with id ProdKpeStandardKey.
        final Map<KnoxLicenseKeyType, KnoxLicenseEntry> licenseKeys = new HashMap<>();

        // For all, only a premium entry is created and no standard one. For any type other than
        // all or standard, the map is returned empty.
        if (KnoxLicenseKeyType.all == licenseKeyType) {
            licenseKeys.put(KnoxLicenseKeyType.premium, new KnoxLicenseEntry("ProdKpePremiumKey", "<KNOX_PREMIUM_LICENSE_KEY>"));
        } else if (KnoxLicenseKeyType.standard == licenseKeyType) {
            licenseKeys.put(KnoxLicenseKeyType.standard, new KnoxLicenseEntry("ProdKpeStandardKey", "<KNOX_STANDARD_LICENSE_KEY>"));
        }

        return licenseKeys;
    }

    /**
     * Request Knox license keys from server
     */
    private Map<KnoxLicenseKeyType, KnoxLicenseEntry> requestLicenseKeys(KnoxLicenseKeyType licenseKeyType, boolean isProduction)
            throws KnoxKeyException, NetworkException, MdmException, KnoxLicenseException {
        // The parameter shadows the field of the same name. getKnoxLicenseKey always passes a
        // value equal to the field, so both agree.
        logger2.log(ReportLogger.infoLevel, getClass(), "Request: \"" + licenseKeyType + "\" Knox license key");
        try {
            // The transformation named here is the same one decrypt uses, so the server encrypts
            // entries in a form decrypt can undo.
            KnoxLicenseRequest request = new KnoxLicenseRequest(1,
                    "MIIDKzCCAhOgAwIBAgIJANjUybX87bPRMA0GCSqGSIb3DQEBBQUAMEcxCzAJBgNV\nBAYTAkNBMRswGQYDVQQKExJCbGFja0JlcnJ5IExpbWl0ZWQxGzAZBgNVBAMTEkJF\nUyBBbmRyb2lkIENsaWVudDAeFw0xNTA0MDYxNjA1MTdaFw0yNTA0MDMxNjA1MTda\nMEcxCzAJBgNVBAYTAkNBMRswGQYDVQQKExJCbGFja0JlcnJ5IExpbWl0ZWQxGzAZ\nBgNVBAMTEkJFUyBBbmRyb2lkIENsaWVudDCCASIwDQYJKoZIhvcNAQEBBQADggEP\nADCCAQoCggEBALGto1SAn52Q6+XcMjOJae7yk4O584zt8Qk/urlrmf6INigYwFrh\nF/v78eJHkVY6/pkUVyqvASh7SbVmbpFqxkVp2GXDZ2YQEOveA1yZlZv5BxSKthGY\n4JwidnHbQnTAUL6ZFlvO3p4OKpVFZpApJuh1IHwOrsZJF2klU+bxmgNxMrJSoa7S\n5tjhtsYDUKlD40nXNMvuAR2pY9EBQx6qTargG1DoPuZA+Xk5oeuY8KaWbL+kADid\nROxpMDwJIhONfNRAY54QIF4lO8/3Xia9lmdfd/oZojcZDYGTtPczRq67MrW/+VUi\nPXBnW6PChs18reRIJjZz701Zypv7wjhtERcCAwEAAaMaMBgwCQYDVR0TBAIwADAL\nBgNVHQ8EBAMCBeAwDQYJKoZIhvcNAQEFBQADggEBAKfykq2VzbQpCt8xcjz3bqHS\njelt517+sNAtTuFA4E3Kg23U31uv0ZEJhmFy6X3ah+doViu2CqPM7Ee1l0uEMKSS\nJWjBIKpewI6GZFi4qcpGNHXKU3bx+hLnN47li+eazgSjzvnPjfRGgWBc70PSVOWU\n1KKMb+acVl6NBfghmg8pcXAsnhMT/QmA+tyXSBrACtul0odqCL0rRlnrTL+JjxpF\nVGf4LwmTEV9Xqk3aXNzo9ilRsHBHROskenoDdu+gRsitNZKU6dUJ0gtowwVTjLI/\ngbnj2wfGM8+2QAawq7QTvRslAzIoGN4QAD+4ddW4bPju8Vr2iPyLvsWa/zjuPFs=",
                    "RSA/ECB/PKCS1Padding", licenseKeyType);
            KnoxLicenseResponse response = interfaceFactory.getInterface().requestKnoxLicense(request, isProduction);
            // Any nonzero error code aborts the whole request, and no partial map is returned.
            if (response.getErrorCode() != 0) {
                throw new KnoxLicenseException("Cannot request Knox license key. Response errorCode: " + response.getErrorCode(), new String[0]);
            }

            final Map<KnoxLicenseKeyType, KnoxLicenseEntry> tempLicenseKeys = new HashMap<>();
            KnoxLicenseEntry entry;
            // An empty entries map leads to an empty result without an exception.
            for (KnoxLicenseKeyType keyType : response.getLicenseEntries().keySet()) {
                entry = response.getLicenseEntries().get(keyType);

                // A key mapped to null is an error, while a missing key is simply absent from the
                // result.
                if (null == entry) {
                    throw new KnoxLicenseException("Error with requesting Knox license key. Empty content returned", new String[0]);
                }

                // Production content is copied as returned. Non-production content is Base64 RSA
                // ciphertext and goes through decrypt first. In both cases the server's
                // licenseKeyId is kept.
                tempLicenseKeys.put(keyType, isProduction ? new KnoxLicenseEntry(entry.licenseKeyId, entry.getLicenseContent()) :
                        new KnoxLicenseEntry(entry.licenseKeyId, decrypt(entry.getLicenseContent())));
            }
            return tempLicenseKeys;
        } catch (GeneralSecurityException e) {
            throw new KnoxLicenseException("Cannot request Knox license key", new String[0], e);
        }
    }

    /**
     * Suppresses the Android lint check on Cipher.getInstance for this transformation string.
     */
    @SuppressLint("GetInstance")
    private String decrypt(String toDecrypt)
            throws KnoxKeyException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null or empty input is rejected before a key is loaded, since an empty ciphertext
        // cannot be RSA-decrypted.
        if (toDecrypt == null || toDecrypt.isEmpty()) {
            throw new KnoxKeyException("Knox key for decrypting is empty");
        }

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // A new private key is built and its source wiped on every call, so decrypting three
        // entries loads the key three times.
        cipher.init(Cipher.DECRYPT_MODE, loadPrivateKey());
        byte[] decryptedKey = cipher.doFinal(Base64.decode(toDecrypt, Base64.DEFAULT));
        // The plaintext bytes are turned into a String with the platform default charset.
        return new String(decryptedKey);
    }

    /**
     * Picks online or offline retrieval by the configured type. For standard with isOnline false,
     * the result is the single default standard entry. For kpedualdar, the server is asked even
     * when offline, so network errors can propagate.
     */
    public Map<KnoxLicenseKeyType, KnoxLicenseEntry> getKnoxLicenseKey(boolean isProduction, boolean isOnline)
            throws KnoxKeyException, NetworkException, MdmException, KnoxLicenseException {
        logger2.log(ReportLogger.infoLevel, getClass(), "Requesting KPE standard/premium or kpedualdar keys");

        Map<KnoxLicenseKeyType, KnoxLicenseEntry> licenseKeys = new HashMap<>();
        if (KnoxLicenseKeyType.all == licenseKeyType) {
            licenseKeys = isOnline ? requestLicenseKeys(KnoxLicenseKeyType.all, isProduction) : createDefaultLicenseKeys();
        } else if (KnoxLicenseKeyType.standard == licenseKeyType) {
            licenseKeys = isOnline ? requestLicenseKeys(KnoxLicenseKeyType.standard, isProduction) : createDefaultLicenseKeys();
        } else if (KnoxLicenseKeyType.kpedualdar == licenseKeyType) {
            licenseKeys = requestLicenseKeys(KnoxLicenseKeyType.kpedualdar, isProduction);
        }

        return licenseKeys;
    }

    /**
     * Saves the non-empty license ids from the map into the enrolment profile. Each id is stored
     * by loading the profile afresh, setting one field and saving it. An id that is null or empty
     * is skipped without error.
     */
    public void storeKnoxLicenseId(Db db, Map<KnoxLicenseKeyType, KnoxLicenseEntry> licenseKeys) {
        // Now store Knox license keys
        EnrolProfile enrolProfile;
        String licenseId;
        if (KnoxLicenseKeyType.isStandard(licenseKeyType)) {
            if (licenseKeys.containsKey(KnoxLicenseKeyType.standard)) {
                licenseId = licenseKeys.get(KnoxLicenseKeyType.standard).getLicenseKeyId();
                if (licenseId != null && !licenseId.isEmpty()) {
                    logger2.log(ReportLogger.infoLevel, getClass(), "Store KPE standard License Id into database");
                    enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
                    enrolProfile.setKnoxLicenseKpeStandardId(licenseId);
                    db.saveProfile(enrolProfile);
                }
            }

            // A premium id is stored only when the configured type is all. With the offline
            // defaults for all, the map holds only premium, so the standard check above finds
            // nothing to store.
            if (KnoxLicenseKeyType.all == licenseKeyType &&
                    licenseKeys.containsKey(KnoxLicenseKeyType.premium)) {
                licenseId = licenseKeys.get(KnoxLicenseKeyType.premium).getLicenseKeyId();
                if (licenseId != null && !licenseId.isEmpty()) {
                    logger2.log(ReportLogger.infoLevel, getClass(), "Store KPE premium License Id into database");
                    enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
                    enrolProfile.setKnoxLicenseKpePremiumId(licenseId);
                    db.saveProfile(enrolProfile);
                }
            }
        }

        // Expects the map to contain a kpedualdar entry, as a successful server request for that
        // type provides. A map without one gives a null from get, and the call on it throws.
        if (KnoxLicenseKeyType.kpedualdar == licenseKeyType) {
            licenseId = licenseKeys.get(KnoxLicenseKeyType.kpedualdar).getLicenseKeyId();
            if (licenseId != null && !licenseId.isEmpty()) {
                logger2.log(ReportLogger.infoLevel, getClass(), "Store KPE dual dar License Id into database");
                enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
                enrolProfile.setKnoxLicenseKpeBelviVexId(licenseId);
                db.saveProfile(enrolProfile);
            }
        }
    }
}
