/*
 * Builds SafetyNet attestation clients only. Each client gets a fresh AttestationCore, which is
 * shared by a SafetyNetAttestationClient, the DeferredAttestationClient that wraps it, and the
 * outer AttestationClientImpl. The logger comes from setLogger or is created on the first call to
 * createClient.
 */
package com.garrobex.attestation.impl;

import android.content.Context;

import com.garrobex.attestation.AttestationBuilder;
import com.garrobex.attestation.AttestationClient;
import com.garrobex.attestation.AttestationType;

import java.util.logging.Logger;

public class SafetyNetAttestationBuilder implements AttestationBuilder {
  Logger logger = null ;

  @Override
  public AttestationClient createClient(Context context) {
    if ( logger == null ) {
      // The suffix is the current milliseconds modulo 1000, so it ranges from 0 to 999.
      String tag = "SNTAG" + (System.currentTimeMillis() % 1000L);
      logger = Logger.getLogger(tag);
    }

    AttestationCore core = new AttestationCore(this, context);
    return new AttestationClientImpl(core, AttestationType.SAFETY_NET, new DeferredAttestationClient(core, new SafetyNetAttestationClient(core)));
  }

  /**
   * This builder makes SafetyNet clients only; any other type gets null, as unsupported.
   */
  @Override
  public AttestationClient createClient(Context context, AttestationType type) {
    return type == AttestationType.SAFETY_NET ? createClient(context) : null;
  }

  @Override
  public AttestationBuilder setLogger(Logger logger) {
    this.logger = logger;
    return this;
  }
}
