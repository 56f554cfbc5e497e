/*
 * Holds IT policy values as a string map tagged DbEnum.IT_POLICY and reads single policies through
 * ConfigUtils, passing false or an empty string as the fallback.
 */
package com.garrobex.ema.service.persistence;

import app.device2.ConfigUtils;

import java.util.Map;

public class MisaBexProfile extends Profile {

  public MisaBexProfile(int id, String name, String signature, Map<String, String> parameters) {
    this(name);
    this.id    = id;
    this.signature = signature;
    this.parameters = parameters;
  }

  public MisaBexProfile(String name) {
    super(name, DbEnum.IT_POLICY);
  }

  /**
   * Returns the live parameters map, not a copy, so edits by the caller change this profile.
   */
  public Map<String, String> getPolicies() {
    return parameters;
  }

  public void setPolicies(Map<String, String> in) {
    this.parameters = in;
  }

  public boolean getMisaBexBooleanValue(String policyName) {
    return ConfigUtils.getBooleanOrDefault(getPolicies(), policyName, false);
  }

  public String getMisaBexStringValue(String policyName) {
    return ConfigUtils.getStringOrDefault(getPolicies(), policyName, "");
  }
}
