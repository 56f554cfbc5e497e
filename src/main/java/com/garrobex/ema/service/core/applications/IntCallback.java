/*
 * Callback with a single method that receives one int value.
 */
package com.garrobex.ema.service.core.applications;

public interface IntCallback {
  void accept(int value);
}
