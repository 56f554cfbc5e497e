package com.garrobex.security.threat.internal;

/**
 * The threat level of a particular threat status.
 */
public enum ThreatLevel {
  /**
   * Critical level.
   */
  Critical,
  /**
   * High level.
   */
  High,
  /**
   * Medium level.
   */
  Medium,
  /**
   * Low level.
   */
  Low,
  /**
   * Null.
   */
  Null,
}
