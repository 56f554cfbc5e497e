/*
 * Holds app permission settings as the Profile's parameters map, keyed by item id. setPermissions
 * replaces the whole map with an ItemList's entries, turning each value into a string with
 * BDMIUtils.getItemValueString. getPermissions returns that same map.
 */
package com.garrobex.ema.service.persistence;

import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;

import java.util.Map;

public class AppPermissionsProfile extends Profile {
  public AppPermissionsProfile(int id, String profileName, String signature, Map<String, String> profileParams) {
    this(profileName);
    this.id = id;
    this.signature = signature;
    this.parameters = profileParams;
  }

  public AppPermissionsProfile(String profileName){
    super(profileName, DbEnum.APP_PERMISSIONS_PROFILE);
  }

  public Map<String, String> getPermissions() {
    return parameters;
  }

  public void setPermissions(ItemList permissionsList) {
    // Clearing first means a null list leaves the map empty, and a repeated item id keeps its last
    // value.
    parameters.clear();
    if (permissionsList != null) {
      for (ConfigItem permission : permissionsList.getItem()) {
        parameters.put(permission.getItemId(), BDMIUtils.getItemValueString(permission));
      }
    }
  }
}
