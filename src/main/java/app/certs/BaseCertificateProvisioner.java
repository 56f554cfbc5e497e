/*
 * Installs and removes certificates through Android's DevicePolicyManager, acting as the given
 * admin component. CA entries go in either as a trusted certificate or, when depth is nonzero, as
 * a private key pair. The DISALLOW_CONFIG_CREDENTIALS user restriction is lifted around that call
 * and put back in a finally block. USER entries are read as a PKCS#12 store: each key entry is
 * installed as a key pair, and then the config is saved to the backend. A status field tracks the
 * credential store state; a failed key pair install while the keyguard is locked switches it to
 * LOCKED.
 */
package app.certs;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;

import app.device2.CertificateConfig;
import app.device2.DeviceInfo;

import com.garrobex.ema.service.platform.common.certificate.CommonCertificateManager;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.emalib.util.CertType;
import com.garrobex.emalib.util.SecureCharValue;

import errors.CertificateStoreException;

import keystore.KeyStoreManager;
import keystore.KeyStoreManagerException;

import provisioning.CertificateInstallException;
import provisioning.KeyPairInstallException;
import provisioning.ProvisioningException;

import logging.ReportLogger;

import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

public class BaseCertificateProvisioner extends CommonCertificateManager {
    /**
     * Starts as READY and changes only through setState. installFromKeyStore sets it to LOCKED
     * when a failed install looks like a locked store.
     */
    private CredentialStore.State status = CredentialStore.State.READY;
    /**
     * Passed as the admin to every DevicePolicyManager call in this class and its subclass.
     */
    private final ComponentName adminComponent;

    public BaseCertificateProvisioner(final Context c,
        final ComponentName adminComponent, final KeyStoreManager backend) {
        super(c, backend);
        this.adminComponent = adminComponent;
    }

    /**
     * Opens one store entry with the config password and installs it only when it is a
     * PrivateKeyEntry; other entry kinds pass through without any install or log. A failed install
     * throws, using the keyguard state to choose KeyPairInstallException (store locked) or
     * CertificateInstallException.
     */
    private void installFromKeyStore(final KeyStore ks, final String sourceAlias, 
        final CertificateConfig config, final DevicePolicyManager dpm)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, KeyPairInstallException, 
        CertificateInstallException {
        // retrieve the key and certificate chain in the keyStore
        final KeyStore.Entry entry = ks.getEntry(sourceAlias,
            new KeyStore.PasswordProtection(config.getPassword().getChars()));

    
        // Check if it's a PrivateKeyEntry 
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            // The pair is installed under config.alias, not sourceAlias. A revocable config passes
            // no flags; any other config passes INSTALLKEY_SET_USER_SELECTABLE.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;

            // Get the private key and certificate chain
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();
            // The chain passed on holds the entry's full certificate chain.
            Certificate[] certChain = privateKeyEntry.getCertificateChain();

            // install this certificate under a new name.
            if (!dpm.installKeyPair(adminComponent, privateKey, certChain,
                config.alias,
                config.revocable ? 0 : DevicePolicyManager.INSTALLKEY_SET_USER_SELECTABLE)) {

                KeyguardManager keyguardManager = (KeyguardManager) 
                    context.getSystemService(Context.KEYGUARD_SERVICE);

                // Treated as a locked store when a secure keyguard is currently locked, or when
                // there is no secure lock screen below SDK 29. Example: SDK 28 with no PIN gives
                // LOCKED plus KeyPairInstallException, while SDK 29 with no PIN gives
                // CertificateInstallException.
                if ((keyguardManager.isKeyguardSecure() && keyguardManager.isKeyguardLocked()) ||
                    (!keyguardManager.isKeyguardSecure() && DeviceInfo.getSdkVersion() < 29)) {
                    logger.log(ReportLogger.errorLevel, 
                        this.getClass(), "Failed to install user certificate [" + 
                        config.alias + "]. Cert store may be locked");
                    // The state is set before the throw, so later getState calls report LOCKED,
                    // but only while the keyguard stays secure.
                    setState(CredentialStore.State.LOCKED);
                    throw new
                        KeyPairInstallException("Cannot install key pair: certificate store is not in a ready state");
                } else {
                    logger.log(ReportLogger.errorLevel, 
                        this.getClass(), "Failed to install user certificate [" + 
                        config.alias + "]");
                    throw new CertificateInstallException(
                        "Failed to install Android work profile Shared/User Certificate");
                }
            } else {
                // A successful install is only logged; status is left unchanged, so an earlier
                // LOCKED stays until setState is called.
                logger.log(ReportLogger.infoLevel, this.getClass(),
                    "Successfully installed user certificate [" + config.alias + "]");
            }
        }
    }

    /**
     * depth (the key type) 1 selects RSA and 2 selects EC. entry.encoded must be a PKCS#8-encoded private key.
     */
    private boolean installPrivateKey(final CertificateConfig entry, final DevicePolicyManager dpm)
           throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The algorithm name is chosen from depth so that the PKCS#8 bytes are parsed by the
        // matching KeyFactory.
        final String algorithm;
        final PrivateKey key;
        switch(entry.depth) {
            case 1:
                algorithm = "RSA";
                break;
            case 2:
                algorithm = "EC";
                break;
            default:
                // Any other depth leaves the algorithm name empty, and that name is passed
                // unchanged to getKeyFactory.
                algorithm = "";
                break;
        }

        // generatePrivate throws InvalidKeySpecException when the bytes do not parse for the
        // chosen algorithm. installEntry turns that into a false result.
        final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(entry.encoded);
        final KeyFactory keyFactory = getKeyFactory(algorithm);
        key = keyFactory.generatePrivate(keySpec);

        // The chain is taken from entry.chain as supplied. The flag rule is the same as in
        // installFromKeyStore, and the DevicePolicyManager result is returned unchanged.
        boolean out = dpm.installKeyPair(adminComponent, key, entry.chain,
            entry.alias,
            entry.revocable ? 0 : DevicePolicyManager.INSTALLKEY_SET_USER_SELECTABLE);

        return out;
    }

    /**
     * Returns true only when this call lifted the restriction. Callers must hand that value to
     * restoreConfigRestriction in a finally block so the policy is put back even when the install
     * or uninstall throws.
     */
    private boolean clearConfigRestriction(CertificateConfig config, DevicePolicyManager dpm) {
        boolean reverseCertConfigRestriction = false;

        final UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        final Bundle restrictions = um.getUserRestrictions();

        // When the restriction is not set, nothing changes and false is returned, so the later
        // restore does not add a restriction the policy never had.
        if (restrictions.getBoolean(UserManager.DISALLOW_CONFIG_CREDENTIALS)) {
            logger.log(ReportLogger.debugLevel, getClass(),
                "Adding/removing new CA certificates is disallowed by it-policy. Temporary removing this restriction for certificate ["
                + config.alias + "]");
            reverseCertConfigRestriction = true;
            dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
        }
        return reverseCertConfigRestriction;
    }

    /**
     * Re-adds the restriction only when reverse is true, which means clearConfigRestriction
     * removed it.
     */
    private void restoreConfigRestriction(boolean reverse, DevicePolicyManager dpm) {
        if(reverse) {
            logger.log(ReportLogger.debugLevel, getClass(), "Reverting it-policy to disallow adding new CA certificates");
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
        }
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Without a secure keyguard the result is NOT_INITIALIZED whatever the stored status is. With
     * one, the stored status is returned.
     */
    @Override
    public CredentialStore.State getState(boolean checkKeyguard) {
        final KeyguardManager km =
            (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (!km.isKeyguardSecure()) {
            return CredentialStore.State.NOT_INITIALIZED;
        }

        return status;
    }

    @Override
    public void setState(final CredentialStore.State status) {
        // Each transition is logged at info level.
        this.status = status;
        logger.log(ReportLogger.infoLevel, getClass(), "Cert store is now " + status);
    }

    @Override
    public void unlockEntry(final String alias) {
    }

    @Override
    public void clearEntry(final String alias) {
    }

    /**
     * Does nothing here. ContainerCertProvisioner overrides this and addExemptPackage.
     */
    public void removeExemptPackage(final boolean isContainerAware, final String packageName) {
    }

    public void addExemptPackage(final boolean isContainerAware, final String packageName) {
    }

    /**
     * KeyFactory.getInstance throws NoSuchAlgorithmException for a key type no installed provider
     * supports.
     */
    protected KeyFactory getKeyFactory(final String keyType) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(keyType);
    }

    public void removeUserCertificate(final String alias) {
        final DevicePolicyManager dpm =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A false result, for example when no pair exists under alias, is only logged at info
        // level and no exception is raised.
        final boolean result = dpm.removeKeyPair(adminComponent, alias);

        if (result) {
            logger.log(ReportLogger.infoLevel, getClass(), "Successfully uninstalled user certificate [" + alias + "]");
        } else {
            logger.log(ReportLogger.infoLevel, getClass(), "User certificate [" + alias + "] was not uninstalled");
        }
    }

    @Override
    public void reset() {
        final DevicePolicyManager dpm =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Removes every user-installed CA certificate for this admin. Key pairs, the backend and
        // status are not touched.
        dpm.uninstallAllUserCaCerts(adminComponent);
    }

    @Override
    protected void uninstallEntry(final CertificateConfig config) throws CertificateStoreException {
        // CA entries are removed by their encoded bytes. Every other type is removed by alias,
        // both from the device and from the backend.
        if (config.certType == com.garrobex.emalib.util.CertType.CA) {
            final byte[] data = config.encoded;
            // A null or empty payload means nothing is uninstalled and nothing is logged.
            if (data != null && data.length > 0) {
                final DevicePolicyManager dpm =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                boolean restrictionRemoved = clearConfigRestriction(config, dpm);
                try {
                    // restoreConfigRestriction sits in finally, so the restriction returns even if
                    // uninstallCaCert throws.
                    dpm.uninstallCaCert(adminComponent, data);
                } finally {
                    restoreConfigRestriction(restrictionRemoved, dpm);
                }
                logger.log(ReportLogger.infoLevel, getClass(), "Uninstalled CA certificate " + config.alias);
            }
        } else {
            // The device key pair is removed first, and then the backend entry. A
            // KeyStoreManagerException from the backend is passed to throwStoreError.
            removeUserCertificate(config.alias);
            try {
                backend.removeCertificate(config.alias);
            } catch (KeyStoreManagerException e) {
                throwStoreError(e.getMessage(), e);
            }
        }
    }

    @SneakyThrows
    @Override
    protected void installEntry(final CertificateConfig config) {

        final DevicePolicyManager dpm =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final CertType certType = config.certType;
        if (certType == com.garrobex.emalib.util.CertType.CA) {
            // The restriction is lifted before either install path and restored at the finally
            // below.
            boolean restrictionRemoved = clearConfigRestriction(config, dpm);
            boolean result;
            try {
                // check the type and handle appropriately
                if (config.depth != 0) {
                    // A nonzero depth (key type) means data is a private key, installed as a key pair with
                    // its chain.
                    result = installPrivateKey(config, dpm);
                } else {
                    // Depth 0 means encoded holds a certificate, which is added to the trusted CA
                    // store.
                    result = dpm.installCaCert(adminComponent, config.encoded);
                }
            } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
                // Key lookup and parse errors become a false result, so they surface as the
                // CertificateInstallException below and not as the raw exception.
                logger.log(ReportLogger.errorLevel, getClass(), "Unable to install certificate", e);
                result = false;
            } finally {
                restoreConfigRestriction(restrictionRemoved, dpm);
            }
            logger.log(ReportLogger.infoLevel, getClass(),
                "Attempted to install CA certificate " + config.alias + " (RESULT = " + result + ")");
            if (!result) {
                throw new CertificateInstallException("Failed to install AFW CA Certificate");
            }
        } else if (certType == com.garrobex.emalib.util.CertType.USER) {
            
            try {
                final Enumeration<String> aliases;
                // The password string may be required for accessing the keystore
                final KeyStore ks = KeyStore.getInstance("PKCS12");

                // Only strict configs need a password. A non-strict config with an empty password
                // still tries to load the store.
                if (config.getPassword().isEmpty() && config.strict) {
                        logger.log(ReportLogger.warningLevel, getClass(), "Missing required password for certificate - unable to install");
                        throwError("Failed to install Android work profile Shared/User Certificate - missing password");
                }

                final SecureCharValue password = config.getPassword();
                final InputStream stream = new ByteArrayInputStream(config.encoded);

                // A wrong password or malformed data makes load throw. The generic catch then
                // wraps it in CertificateInstallException.
                ks.load(stream, password.getChars());

                // An empty store installs nothing but still reaches saveConfig.
                if(ks.size() > 0) {
                    aliases = ks.aliases();
                    while(aliases.hasMoreElements()) {
                        final String sourceAlias = aliases.nextElement();
                        // Trusted-certificate entries carry no key, so only key entries reach
                        // installFromKeyStore.
                        if (ks.isCertificateEntry(sourceAlias)) {
                            // Certificate-only entries are skipped
                            logger.log(ReportLogger.infoLevel, getClass(),
                                                    "Ignored to install certificate entry "
                                                            + sourceAlias + "in " + config.alias);
                            continue;
                        }

                        // An exception from any alias stops the loop. Aliases installed before it
                        // stay installed and the config is not saved.
                        installFromKeyStore(ks, sourceAlias, config, dpm);
                    }
                }
                // Runs only after every alias has been processed without an exception.
                backend.saveConfig(config);
            } catch (final ProvisioningException e) {
                // ProvisioningException is rethrown as it is, so the generic catch below does not
                // wrap it again.
                throw e;
            } catch (Exception e) {
                throw new CertificateInstallException(
                    "Failed to install AFW Certificate", e);
            }
        }
    }
}
