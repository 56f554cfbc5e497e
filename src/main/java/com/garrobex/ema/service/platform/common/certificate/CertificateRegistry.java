package com.garrobex.ema.service.platform.common.certificate;

import java.util.List;
import java.util.Set;

import keystore.KeyStoreManagerException;

/**
 * A credential store that also keeps the Knox certificate stores' side lists: which app packages may use the
 * client certificates (CCM whitelist and exempt list), the alias set and the TIMA keystore setting.
 */
public interface CertificateRegistry {

    void addToStore(List<String> packages);

    void removeFromStore(List<String> packages);

    void setAliases(Set<String> aliases) throws KeyStoreManagerException;

    boolean enableTimaKeystore(boolean enabled);

    void onEnabledChanged(boolean inContainer, String appPackage);

    void onValidationChanged(boolean container, String appPackage);

    void initEmptyCcms();
}
