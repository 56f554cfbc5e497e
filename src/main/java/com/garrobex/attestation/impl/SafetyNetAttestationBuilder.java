package com.garrobex.attestation.impl;

import android.content.Context;

import com.garrobex.attestation.AttestationBuilder;
import com.garrobex.attestation.AttestationClient;

import java.util.logging.Logger;

public class SafetyNetAttestationBuilder implements AttestationBuilder {
  Logger logger = null ;

  @Override
  public AttestationClient createClient(Context context) {
    if ( logger == null ) {
      String tag = "SNTAG" + (System.currentTimeMillis() % 1000L);
      logger = Logger.getLogger(tag);
    }

    AttestationCore core = new AttestationCore(this, context);
    return new SafetyNetClient(core, new NonceProvider(core, new SafetyNetRequester(core)));
  }

  @Override
  public AttestationBuilder setLogger(Logger logger) {
    this.logger = logger;
    return this;
  }
}
