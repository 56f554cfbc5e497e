package certs;

import com.garrobex.ema.service.platform.common.certificate.CredentialStore;

/**
 * A credential store kept by Knox for a Knox space. The Knox profile and VPN managers take it, so
 * the store built for a Knox activation type must be one.
 */
public interface KnoxCredentialStore extends CredentialStore {
}
