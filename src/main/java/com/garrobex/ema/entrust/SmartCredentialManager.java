/*
 * Wraps the mobile smart credential SDK behind one process-wide singleton that lists, activates,
 * updates and deletes credentials held in the SDK's SmartCredentialStore and reads their
 * certificates and PIV key pairs. Every store and SDK call goes through mContext, so setContext
 * must run before initialize and before any other method. Launch intents flow through
 * parseLaunchParams into a map, whose values then feed activateCredential or updateCredential.
 * When the device lacks an ARM ABI, the enabled flag makes most methods return empty, null or
 * false without touching the SDK. Lookups by id may still throw IllegalArgumentException in that
 * state, because the credential is never found.
 */
package com.garrobex.ema.entrust;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import app.device2.DeviceInfo;
import app.device2.InvalidParameterException2;
import app.device2.InvalidPasswordException;

import com.garrobex.emalib.util.SecureCharValue;
import com.solrator.identityGuard.mobilesc.sdk.ActivateParms;
import com.solrator.identityGuard.mobilesc.sdk.ActivateResult;
import com.solrator.identityGuard.mobilesc.sdk.ActivationLaunchUrlParams;
import com.solrator.identityGuard.mobilesc.sdk.CommCallback;
import com.solrator.identityGuard.mobilesc.sdk.EncryptedLaunchUrlParams;
import com.solrator.identityGuard.mobilesc.sdk.LaunchUrlParams;
import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.UpdateLaunchUrlParams;
import com.solrator.identityGuard.mobilesc.sdk.UpdateParms;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.RegPasswordExpiredException;
import com.solrator.identityGuard.mobilesc.sdk.exception.RegPasswordInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.ServerSSLException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logconfig.LogConfiguration;
import logging.AppLog;
import logging.LogLevel;
import lombok.SneakyThrows;
import app.smartcredential.SmartCredentialException;

public class SmartCredentialManager {

    /**
     * Computed once at class load; each public entry point checks it directly or through
     * getCredentialById.
     */
    private static final boolean enabled = DeviceInfo.hasArmAbi();
    /**
     * The singleton keeps whatever Context setContext received for the life of the process, which
     * is what this lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    protected static volatile SmartCredentialManager instance = null;
    private Context mContext;
    private SmartCredentialProvider provider = null;

    protected SmartCredentialManager() {

    }

    /**
     * Double-checked locking; the volatile field makes a fully constructed instance visible to
     * threads that skip the synchronized block.
     */
    public static SmartCredentialManager getInstance() {
        if (instance == null) {
            synchronized (SmartCredentialManager.class) {
                if (instance == null) {
                    instance = new SmartCredentialManager();
                }
            }
        }
        return instance;
    }

    /**
     * Lazily creates one provider and reuses it for later activations and updates.
     */
    private SmartCredentialProvider getProvider() {
        if (provider == null) {
            provider = new SmartCredentialProvider();
        }
        return provider;
    }

    /**
     * Maps each credential name to a pair of whether it is ACTIVATED and its id; if two
     * credentials share a name, the later one in the store's array replaces the earlier entry.
     */
    public Map<String, Pair<Boolean, String>> getActivationStatuses() {

        final Map<String, Pair<Boolean, String>> map = new HashMap<>();

        if (!enabled) {
            return map;
        }

        // Re-fetched on every call rather than cached, so the result reflects the store's current
        // contents.
        final SmartCredentialStore mSmartCredentialStore = SmartCredentialStore.getInstance(mContext);

        final SmartCredential[] smartCredentials = mSmartCredentialStore.getSmartCredentials();

        if (smartCredentials != null) {
            for (final SmartCredential credential : smartCredentials) {
                // Activation status for the credential
                final boolean isActivated = credential.getActivationStatus(mContext)
                        == SmartCredentialActivationStatus.ACTIVATED;

                // Add entry into activation status map
                map.put(credential.getName(), new Pair<>(isActivated,
                        credential.getSmartCredentialId()));
            }
        }
        return map;
    }

    public void setContext(final Context context) {
        mContext = context;
    }

    /**
     * Copies the credential's certificate list into a new list; an unknown id, or any id while
     * disabled, throws IllegalArgumentException.
     */
    public List<String> getCertificates(final String credId) {

        final List<String> list = new ArrayList<>();

        final SmartCredential smartCredential = getCredentialById(credId);

        if (smartCredential == null) {
            throw new IllegalArgumentException("Smart credential not found with id " + credId);
        }

        for (final String cert : smartCredential.getCertList()) {
            list.add(cert);
        }

        return list;
    }

    /**
     * Linear scan comparing credId against each stored id; a null credId throws
     * NullPointerException once the store holds at least one credential.
     */
    private SmartCredential getCredentialById(final String credId) {

        if (!enabled) {
            return null;
        }

        final SmartCredentialStore mSmartCredentialStore = SmartCredentialStore.getInstance(mContext);

        final SmartCredential[] smartCredentials = mSmartCredentialStore.getSmartCredentials();

        if (smartCredentials != null) {
            for (final SmartCredential credential : smartCredentials) {
                if (credId.equals(credential.getSmartCredentialId())) {
                    return credential;
                }
            }
        }
        return null;
    }

    /**
     * Returns null both when disabled and when no credential has the given name.
     */
    public String getCredentialIdByName(final String credName) {

        if (!enabled) {
            return null;
        }

        String credId = null;

        final SmartCredentialStore mSmartCredentialStore = SmartCredentialStore.getInstance(mContext);

        final SmartCredential credential = mSmartCredentialStore
                .getSmartCredentialWithName(credName);

        if (credential != null) {
            credId = credential.getSmartCredentialId();
        }

        return credId;
    }

    /**
     * Turns a launch intent into a map keyed "smart.credential.id", ".name", ".pass" and ".url",
     * which callers pass on to activateCredential or updateCredential.
     */
    public Map<String, Object> parseLaunchParams(
            final Intent intent, final SecureCharValue uriPass)
            throws InvalidParameterException2, InvalidPasswordException {
        final Map<String, Object> smartCredentialsInfo = new HashMap<>();
        if (!enabled) {
            return smartCredentialsInfo;
        }
        // uriPass is read only when the parsed parameters are encrypted, so it may be null for
        // plain launch URLs.
        LaunchUrlParams launchUrlParams = SmartCredentialSDK.parseLaunchUrl(intent);
        // encrypted launch parameters are decrypted with the uri password
        if (launchUrlParams instanceof EncryptedLaunchUrlParams) {

            final EncryptedLaunchUrlParams encryptedLaunchUrlParams = (EncryptedLaunchUrlParams)
                    launchUrlParams;
            launchUrlParams = encryptedLaunchUrlParams.decryptUsingPassword(uriPass.getString());
        }

        // After optional decryption, only activation or update parameters are accepted; any other
        // type, including what decryption returns if it is neither, is reported as an invalid uri
        // password.
        if (launchUrlParams instanceof ActivationLaunchUrlParams) {

            final ActivationLaunchUrlParams activationLaunchUrlParams =
                    (ActivationLaunchUrlParams) launchUrlParams;

            // if we already have such credential throw exception
            if (hasSmartCredential(activationLaunchUrlParams.getSmartCredentialId())) {
                throw new InvalidParameterException2("Activating smart credential fails");
            }

            smartCredentialsInfo.put(
                    "smart.credential.id", activationLaunchUrlParams.getSmartCredentialId());
            smartCredentialsInfo.put(
                    "smart.credential.name", activationLaunchUrlParams.getName());
            // The registration password is wrapped in a SecureCharValue rather than stored as a
            // plain string.
            smartCredentialsInfo.put(
                    "smart.credential.pass", new SecureCharValue(
                            activationLaunchUrlParams.getRegistrationPassword()));
            smartCredentialsInfo.put(
                    "smart.credential.url", activationLaunchUrlParams.getRegistrationUrl());
        } else if (launchUrlParams instanceof UpdateLaunchUrlParams) {

            final UpdateLaunchUrlParams updateLaunchUrlParams =
                    (UpdateLaunchUrlParams) launchUrlParams;

            // if we don't have such credential throw exception
            if (!hasSmartCredential(updateLaunchUrlParams.getSmartCredentialId())) {
                throw new InvalidParameterException2("Updating smart credential fails");
            }

            smartCredentialsInfo.put(
                    "smart.credential.id", updateLaunchUrlParams.getSmartCredentialId());
            smartCredentialsInfo.put(
                    "smart.credential.name", updateLaunchUrlParams.getName());
            smartCredentialsInfo.put(
                    "smart.credential.pass", new SecureCharValue(
                            updateLaunchUrlParams.getRegistrationPassword()));
            smartCredentialsInfo.put(
                    "smart.credential.url", updateLaunchUrlParams.getRegistrationUrl());
        } else {
            throw new InvalidPasswordException("Smart credential uri password is invalid");
        }
        return smartCredentialsInfo;
    }

    /**
     * SneakyThrows lets the checked InvalidPasswordException and the other rethrown exceptions
     * leave without a throws clause.
     */
    @SneakyThrows
    public boolean activateCredential(final String credId, final String credName,
                                      final String credUrl, final SecureCharValue regPass,
                                      final String appId) {

        if (!enabled) {
            return false;
        }
        // Stays false unless the SDK returns a result with a non-empty PIN, and the finally block
        // relies on that.
        boolean success = false;
        SmartCredential smartCredential = null;
        final SmartCredentialProvider smartCredentialProvider = getProvider();
        final SmartCredentialStore smartCredentialStore =
                SmartCredentialStore.getInstance(mContext);
        try {
            final ActivateParms activationParams = new ActivateParms();
            // The app package name goes into the app id, and the caller's appId becomes the device
            // id.
            activationParams.setAppId(mContext.getPackageName());
            activationParams.setDeviceId(appId);
            activationParams.setRegistrationPassword(regPass.getString());
            activationParams.setSmartCredentialId(credId);
            // The credential is created in the store before activation, so a failed attempt would
            // leave it behind without the cleanup below.
            smartCredential = smartCredentialStore.createSmartCredential(mContext, credName);
            smartCredential.setProviderUrl(credUrl);
            smartCredentialProvider.loadSmartCredential(smartCredential, mContext);
            final ActivateResult activationResult =
                    smartCredentialProvider.activateSmartCredential(activationParams, mContext, true);
            // A null result or an empty PIN counts as failure even though no exception was thrown.
            success = activationResult != null && !TextUtils.isEmpty(activationResult.getPin());
        } catch (final RegPasswordExpiredException | RegPasswordInvalidException exception) {
            throw new InvalidPasswordException("Invalid password for activating smart credential",
                    exception);
        } catch (final ServerSSLException exception) {
            throw new SmartCredentialException("Certificate validation fails", exception);
        } catch (final IdentityGuardSCException exception) {
            throw new InternalErrorException("Activating smart credential fails with identity guard exception", exception);
        } finally {
            // Deletes the newly created credential on any failure, whether it is a false result or
            // an exception. If the error happens before createSmartCredential returns, the
            // reference is still null and nothing is deleted.
            if (smartCredential != null) {
                if (!success) {
                    smartCredentialStore.deleteSmartCredential(smartCredential);
                }
            }
        }
        return success;
    }

    /**
     * Does not check enabled itself; while disabled, getCredentialById returns null and the method
     * throws IllegalArgumentException.
     */
    @SneakyThrows
    public void updateCredential(final String credId, final String credName,
                                 final String credUrl, final SecureCharValue regPass,
                                 final String appId) {

        SmartCredential smartCredential = getCredentialById(credId);

        if (smartCredential == null) {
            throw new IllegalArgumentException("The smart credential is not found for " +  credName);
        }

        final SmartCredentialProvider smartCredentialProvider = getProvider();

        UpdateParms ap1 = null;

        try {
            ap1 = new UpdateParms();
            ap1.setAppId(mContext.getPackageName());
            ap1.setDeviceId(appId);
            ap1.setRegistrationPassword(regPass.getString());
            ap1.setSmartCredentialId(credId);
            // The PIN is updated along with the credential, and the encode flag is set on the
            // request.
            ap1.setSkipPinUpdate(false);
            ap1.setEncode(true);

            // The provider URL must be set before loading, because the provider reads the
            // credential it is given.
            smartCredential.setProviderUrl(credUrl);
            smartCredentialProvider.loadSmartCredential(smartCredential, mContext);
            smartCredentialProvider.updateSmartCredential(ap1, mContext, true);
            // The new name is set and saved only after updateSmartCredential returns without
            // throwing, so a failed update leaves the stored name unchanged.
            smartCredential.setName(credName);
            smartCredential.save(mContext);
        } catch (final RegPasswordExpiredException | RegPasswordInvalidException exception) {
            throw new InvalidPasswordException("Invalid password for updating smart credential", exception);
        } catch (final ServerSSLException exception) {
            throw new SmartCredentialException("Certificate validation fails", exception);
        } catch (final IdentityGuardSCException exception) {
            throw new InternalErrorException("Updating smart credential fails", exception);
        }
    }

    /**
     * Looks up by name rather than id, and does nothing if no credential has that name.
     */
    public void deleteCredential(final String credName) {

        if (!enabled) {
            return;
        }

        final SmartCredentialStore smartCredentialStore =
                SmartCredentialStore.getInstance(mContext);
        final SmartCredential smartCredential =
                smartCredentialStore.getSmartCredentialWithName(credName);

        if (smartCredential != null) {
            smartCredentialStore.deleteSmartCredential(smartCredential);
        }
    }

    /**
     * False when disabled, because getCredentialById then returns null.
     */
    public boolean hasSmartCredential(final String credId) {
        final SmartCredential smartCredential = getCredentialById(credId);
        return smartCredential != null;
    }

    /**
     * Returns null when the id is unknown, when the type yields no pairs, or when the first entry
     * has an empty list on either side. An unrecognised type string throws
     * IllegalArgumentException through KeyType.
     */
    public Pair<SecureCharValue, byte[]> getKeyAndCert(final String credId, final String type) {
        Pair<SecureCharValue, byte[]> keyAndCertPair = null;
        final SmartCredential smartCredential = getCredentialById(credId);
        if (smartCredential != null) {
            final Map<List<byte[]>, List<byte[]>> pivCertPairs =
                    getPivCertPairs(smartCredential, type);
            if (pivCertPairs == null || pivCertPairs.isEmpty()) {
                return null;
            }
            // Only the first map entry is used, and within it only the first element of each list.
            final Map.Entry<List<byte[]>, List<byte[]>> entry =
                    pivCertPairs.entrySet().iterator().next();
            if (entry.getKey().size() > 0 && entry.getValue().size() > 0) {
                final byte[] privateKey = entry.getKey().get(0);
                final byte[] publicCert = entry.getValue().get(0);
                // The pair's first slot is the first byte array from the entry's value list,
                // wrapped in a SecureCharValue; the second slot is the first byte array from its
                // key list.
                keyAndCertPair = new Pair<>(new SecureCharValue(publicCert), privateKey);
            }
        }
        return keyAndCertPair;
    }

    /**
     * Requests a single PIV type and then reads back just that type's map, which may be null if
     * the SDK returned nothing for it.
     */
    private Map<List<byte[]>, List<byte[]>> getPivCertPairs(final SmartCredential smartCredential, final String type) {
        final List<PIVKeyAndCertType> types = Collections.singletonList(KeyType.toKeyAndCertType(type));
        final Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> pairsWithTypes = smartCredential.getPIVKeyAndCertPairsWithTypes(types);
        return pairsWithTypes.get(types.get(0));
    }

    /**
     * Logging is configured before the SDK initialises; the FIPS 140 flag is set only after
     * initialisation. debug=true selects LogLevel.DEBUG, otherwise INFO.
     */
    public void initialize(final boolean debug) {
        if (enabled) {
            configureLogging(debug ? LogLevel.DEBUG : LogLevel.INFO);
            SmartCredentialSDK.initialize(mContext);
            SmartCredentialSDK.setFips140Compliant(true);
        }
    }

    /**
     * Points the "writer1" logger at logcat with the given level and a message-only format.
     */
    private void configureLogging(final LogLevel level) {
        try {
            LogConfiguration.set("writer1", "logcat");
            LogConfiguration.set("writer1.level", level.name());
            LogConfiguration.set("writer1.format", "{message}");
        } catch (final UnsupportedOperationException e) {
            AppLog.error(e.getMessage());
        }
    }

    /**
     * Removes every credential in the store one by one; a null or empty array does nothing.
     */
    public void deleteAllCredentials() {
        if (!enabled) {
            return;
        }

        final SmartCredentialStore smartCredentialStore =
                SmartCredentialStore.getInstance(mContext);
        final SmartCredential[] smartCredentials = smartCredentialStore.getSmartCredentials();
        if (smartCredentials != null) {
            if (smartCredentials.length > 0) {
                for (final SmartCredential smartCredential : smartCredentials) {
                    smartCredentialStore.deleteSmartCredential(smartCredential);
                }
            }
        }
    }

    /**
     * Registers the callback with the SDK globally, not per credential, and only when enabled.
     */
    public void setCommCallback(final CommCallback commCallback) {
        if (enabled) {
            SmartCredentialSDK.setCommCallback(commCallback);
        }
    }

    /**
     * Maps the type strings callers pass to getKeyAndCert onto the SDK's PIVKeyAndCertType values.
     */
    public enum KeyType {
        DIGITAL_SIGN("signing"),
        ENCRYPT("encryption"),
        PIV_AUTH("identity"),
        UNKNOWN("");

        private final String mValue;

        KeyType(final String value) {
            mValue = value;
        }

        /**
         * Case-insensitive match against the three named values; null or any other string, such as
         * "sign", falls through to UNKNOWN.
         */
        static KeyType fromString(final String s) {
            if (DIGITAL_SIGN.mValue.equalsIgnoreCase(s)) {
                return DIGITAL_SIGN;
            } else if (ENCRYPT.mValue.equalsIgnoreCase(s)) {
                return ENCRYPT;
            } else if (PIV_AUTH.mValue.equalsIgnoreCase(s)) {
                return PIV_AUTH;
            } else {
                return UNKNOWN;
            }
        }

        /**
         * For example, "Signing" resolves to DIGITAL_SIGN and then PIVKeyAndCertType.DIGITAL_SIGN,
         * and "identity" resolves to PIV_AUTH. UNKNOWN reaches the default branch and throws.
         */
        static PIVKeyAndCertType toKeyAndCertType(final String keyType) {
            switch (KeyType.fromString(keyType)) {
                case DIGITAL_SIGN:
                    return PIVKeyAndCertType.DIGITAL_SIGN;
                case ENCRYPT:
                    return PIVKeyAndCertType.ENCRYPT;
                case PIV_AUTH:
                    return PIVKeyAndCertType.PIV_AUTH;
                default:
                    throw new IllegalArgumentException("Invalid key and cert type");
            }
        }
    }
}
