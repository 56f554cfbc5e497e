/*
 * Lists the reasons a device can stop being managed, each tied to a fixed numeric code from 1000
 * to 1006 that getValue returns.
 */
package com.garrobex.ema.service.core.utils;

public enum UnmanageReason {
  COMPLIANCE_VIOLATION(1000),
  DEACTIVATION_BY_USER(1001),
  PROFILE_REMOVAL(1002),
  KNOX_CONTAINER_REMOVAL(1003),
  ENROLLMENT_COMPLETION_ERROR(1004),
  DEVICE_ADMIN_DISABLED(1005),
  GD_STATE_WIPED(1006);

  private final int reasonCode;
  UnmanageReason(int reasonCode){
    this.reasonCode = reasonCode;
  }

  public int getValue() {
    return reasonCode;
  }

}
