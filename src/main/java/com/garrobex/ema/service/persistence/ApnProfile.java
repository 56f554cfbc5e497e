/*
 * Exposes a Profile stored under DbEnum.APN by reading APN settings out of its string parameters
 * map. Each traffic-type flag is its own key, parsed with Boolean.parseBoolean, so a missing key
 * or any text other than "true" (ignoring case) reads as false. Numbers are parsed when read:
 * apnId defaults to -1 when absent, and the two proxy ports default to 0 when empty or not all
 * digits. setApnId and setApplied write into the same map that getApnId and isApplied read.
 */
package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import java.util.Map;

public class ApnProfile extends Profile {
  private static final String APN_ID_KEY = "apnId";
  private static final String APN_NAME_KEY = "apn";
  private static final String APN_BITMASK_DEFAULT_DATA_TRAFFIC_KEY = "apnBitmaskDefaultDataTraffic";
  private static final String APN_BITMASK_MMS_TRAFFIC_KEY = "apnBitmaskMMSTraffic";
  private static final String APN_BITMASK_SUPL_ASSISTED_GPS_KEY = "apnBitmaskSUPLAssistedGPS";
  private static final String APN_BITMASK_DUN_TRAFFIC_KEY = "apnBitmaskDUNTraffic";
  private static final String APN_BITMASK_HIGH_PRIORITY_TRAFFIC_KEY = "apnBitmaskHighPriorityTraffic";
  private static final String APN_BITMASK_IA_INITIAL_KEY = "apnBitmaskIAInitial";
  private static final String APN_BITMASK_EMERGENCY_PDN_KEY = "apnBitmaskEmergencyPDN";
  private static final String APN_BITMASK_MCX_KEY = "apnBitmaskMCX";
  private static final String APN_BITMASK_CBS_KEY = "apnBitmaskCBS";
  private static final String APN_BITMASK_ACCESS_FOTA_PORTAL_KEY = "apnBitmaskAccessFOTAPortal";
  private static final String APN_BITMASK_IMS_KEY = "apnBitmaskIMS";
  private static final String MNVO_TYPE_KEY = "networkTypeBitmap";
  private static final String MMS_PROXY_ADDRESS_KEY = "mmsProxyAddress";
  private static final String MMS_PROXY_PORT_KEY = "mmsProxyPort";
  private static final String MMSC_KEY = "mmsc";
  private static final String PROXY_ADDRESS_KEY = "proxyAddress";
  private static final String PROXY_PORT_KEY = "proxyPort";
  private static final String AUTH_PASSWORD_KEY = "authPassword";
  private static final String AUTH_USER_NAME_KEY = "authUserName";
  private static final String AUTH_TYPE_KEY = "authType";
  private static final String PROTOCOL_KEY = "protocol";
  private static final String CARRIER_ENABLED_KEY = "carrierEnabled";
  private static final String ROAMING_PROTOCOL_KEY = "roamingProtocol";
  private static final String MCC_KEY = "mobileCountryCode";
  private static final String MNC_KEY = "mobileNetworkCode";
  private static final String APPLIED_KEY = "applied";

  /**
   * The name-only constructor fixes the APN type first. profileParams is kept as the same
   * reference rather than copied, so setApnId and setApplied change the caller's map.
   */
  public ApnProfile(int id, String profileName, String signature, Map<String, String> profileParams) {
    this(profileName);

    this.id = id;
    this.signature = signature;
    parameters = profileParams;
  }

  /**
   * Leaves parameters as Profile sets it; every accessor here dereferences it.
   */
  public ApnProfile(String profileName){
    super(profileName, DbEnum.APN);
  }

  public int getApnId() {
    String value = parameters.get(APN_ID_KEY);
    // -1 means no id is stored. A stored value such as "12" gives 12, while a non-numeric one
    // makes Integer.parseInt throw NumberFormatException instead of falling back.
    return null == value ? -1 : Integer.parseInt(value);
  }

  public void setApnId(int apnId) {
    // Stored in decimal, for example 7 becomes "7", so getApnId parses it back to the same int.
    parameters.put(APN_ID_KEY, String.valueOf(apnId));
  }

  public String getApnName() {
    return parameters.get(APN_NAME_KEY);
  }

  /**
   * Each bitmask getter looks only at its own key: "TRUE" gives true, while "1" or a missing key
   * gives false.
   */
  public boolean getApnBitmaskDefaultDataTrafficBit() {
    return Boolean.parseBoolean(parameters.get(APN_BITMASK_DEFAULT_DATA_TRAFFIC_KEY));
  }

  public boolean getApnBitmaskMmsTrafficBit() {
    return Boolean.parseBoolean(parameters.get(APN_BITMASK_MMS_TRAFFIC_KEY));
  }

  public boolean getApnBitmaskSuplAssistedGpsBit() {
    return Boolean.parseBoolean(parameters.get(APN_BITMASK_SUPL_ASSISTED_GPS_KEY));
  }

  public boolean getApnBitmaskDunTrafficBit() {
    return Boolean.parseBoolean(parameters.get(APN_BITMASK_DUN_TRAFFIC_KEY));
  }

  public boolean getApnBitmaskHighPriorityTrafficBit() {
    return Boolean.parseBoolean(parameters.get(APN_BITMASK_HIGH_PRIORITY_TRAFFIC_KEY));
  }

  public boolean getApnBitmaskIaInitialBit() {
    return Boolean.parseBoolean(parameters.get(APN_BITMASK_IA_INITIAL_KEY));
  }

  public boolean getApnBitmaskEmergencyPdnBit() {
    return Boolean.parseBoolean(parameters.get(APN_BITMASK_EMERGENCY_PDN_KEY));
  }

  public boolean getApnBitmaskMcxBit() {
    return Boolean.parseBoolean(parameters.get(APN_BITMASK_MCX_KEY));
  }

  public boolean getApnBitmaskCbsBit() {
    return Boolean.parseBoolean(parameters.get(APN_BITMASK_CBS_KEY));
  }

  public boolean getApnBitmaskAccessFotaPortalBit() {
    return Boolean.parseBoolean(parameters.get(APN_BITMASK_ACCESS_FOTA_PORTAL_KEY));
  }

  public boolean getApnBitmaskImsBit() {
    return Boolean.parseBoolean(parameters.get(APN_BITMASK_IMS_KEY));
  }

  public String getMnvoType() {
    return parameters.get(MNVO_TYPE_KEY);
  }

  public String getMmsProxyAddress() {
    return parameters.get(MMS_PROXY_ADDRESS_KEY);
  }

  public int getMmsProxyPort() {
    String value = parameters.get(MMS_PROXY_PORT_KEY);
    // Null, empty and any value with a non-digit, such as "-1" or "80a", give 0. A digits-only
    // value too large for int, like "99999999999", still reaches parseInt and throws
    // NumberFormatException.
    return TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value) ? 0 : Integer.parseInt(value);
  }

  public String getMmsc() {
    return parameters.get(MMSC_KEY);
  }

  public String getProxyAddress() {
    return parameters.get(PROXY_ADDRESS_KEY);
  }

  public int getProxyPort() {
    String value = parameters.get(PROXY_PORT_KEY);
    // Same rules as getMmsProxyPort: "8080" gives 8080 and "" gives 0.
    return TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value) ? 0 : Integer.parseInt(value);
  }

  public String getAuthPassword() {
    return parameters.get(AUTH_PASSWORD_KEY);
  }

  public String getAuthUserName() {
    return parameters.get(AUTH_USER_NAME_KEY);
  }

  public String getAuthType() {
    return parameters.get(AUTH_TYPE_KEY);
  }

  public String getProtocol() {
    return parameters.get(PROTOCOL_KEY);
  }

  public boolean isCarrierEnabled() {
    // A missing key reads as not enabled.
    return Boolean.parseBoolean(parameters.get(CARRIER_ENABLED_KEY));
  }

  public String getRoamingProtocol() {
    return parameters.get(ROAMING_PROTOCOL_KEY);
  }

  public String getMcc() {
    return parameters.get(MCC_KEY);
  }

  public String getMnc() {
    return parameters.get(MNC_KEY);
  }

  public boolean isApplied(){
    // An absent key means not applied until setApplied(true) stores "true".
    return Boolean.parseBoolean((parameters.get(APPLIED_KEY)));
  }

  public void setApplied(boolean applied) {
    parameters.put(APPLIED_KEY, String.valueOf(applied));
  }
}
