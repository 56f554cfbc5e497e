/*
 * Exposes a Profile stored under DbEnum.APP_HANDLER whose one typed setting is a flag under the
 * isGpManaged key. setGpManaged writes "true" or "false" into the parameters map. isGpManaged
 * reads it back, treating a missing key or any other text as false.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class ApplicationHandlerProfile extends Profile {
  private static final String IS_GP_MANAGED = "isGpManaged";

  public ApplicationHandlerProfile(int id, String profileName, String signature, Map<String, String> profileParams) {
    this(profileName);
    this.id = id;
    this.signature = signature;
    this.parameters = profileParams;
  }

  public ApplicationHandlerProfile(String profileName){
    super(profileName, DbEnum.APP_HANDLER);
  }

  public boolean isGpManaged() {
    final String managedState = parameters.get(IS_GP_MANAGED);
    return managedState != null && Boolean.parseBoolean(managedState);
  }

  public void setGpManaged(boolean gpManaged) {
    parameters.put(IS_GP_MANAGED, String.valueOf(gpManaged));
  }

}
