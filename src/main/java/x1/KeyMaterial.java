/*
 * Holds one key entry as plain mutable fields: alias, private key, certificate, certificate chain,
 * provider name, exportable and trusted flags, and key and store passwords. No field is validated.
 * Every setter stores the reference it receives and every getter returns the field itself, so
 * changing the list returned by getCertificateChain changes this object too. Unset object fields
 * stay null and the two flags stay false.
 */
package x1;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;

/**
 * Mutable class representing key material.
 */
public class KeyMaterial  {

    private String alias;
    private PrivateKey privateKey;
    private Certificate certificate;
    private boolean exportable;
    private boolean trusted;
    private String provider;
    private ArrayList<Certificate> certificateChain;

    public boolean isTrusted() {
        return trusted;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }
    public String getAlias() {
        return alias;
    }
    public Certificate getCertificate() {
        return certificate;
    }
    public void setProvider(String provider) {
        this.provider = provider;
    }
    public PrivateKey getPrivateKey() {
        return privateKey;
    }
    public boolean isExportable() {
        return exportable;
    }
    public String getProvider() {
        return provider;
    }
    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }
    public void setCertificateChain (ArrayList<Certificate>certChain) {
        this.certificateChain = certChain;
    }
    public ArrayList<Certificate> getCertificateChain() {
        return certificateChain;
    }
    public String getKeyPassword() { return keyPassword; }
    public void setKeyPassword(String keyPassword) { this.keyPassword = keyPassword; }
    /**
     * Declared after its accessors. Like storePassword below, it is null until its setter runs.
     */
    private String keyPassword;

    public String getStorePassword() {
        return storePassword;
    }
    public void setStorePassword(String storePassword) {
        this.storePassword = storePassword;
    }
    private String storePassword;
    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }

}
