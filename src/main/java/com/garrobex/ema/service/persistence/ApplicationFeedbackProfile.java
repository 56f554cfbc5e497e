/*
 * Keeps per-app feedback state in a Profile's parameters map under DbEnum.APP_FEEDBACK_PROFILE.
 * The state is an immediate-send daily counter with its last update time, a keyed app state string
 * and a sent status. Getters parse the stored strings and fall back to 0, 0L or NOT_SENT when a
 * key is absent. Setters write the decimal or enum-name form so that the getters can parse it
 * back.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class ApplicationFeedbackProfile extends Profile {
  private static final String IMMEDIATE_DAILY_QUOTA_COUNTER = "immediateDailyQuotaCounter";
  private static final String IMMEDIATE_LAST_UPDATED_TIME_MILLIS = "immediateLastUpdatedTimeMillis";
  private static final String KEYED_APP_STATE = "keyedAppState";
  public static final String SENT_STATUS = "sentStatus";
  public static final String KEY = "key";
  public static final String DATA = "data";
  public static final String MESSAGE = "message";
  public static final String TIMESTAMP = "timestamp";
  public static final String SEVERITY = "severity";

  /**
   * Stored by name(), so renaming a constant makes values already stored under the old name fail
   * in valueOf.
   */
  public enum SentStatus {
    NOT_SENT, PENDING, SENT
  }

  public ApplicationFeedbackProfile(int id, String profileName, String signature, Map<String, String> profileParams) {
    this(profileName);

    this.id = id;
    this.signature = signature;
    parameters = profileParams;
  }

  public ApplicationFeedbackProfile(String profileName){
    super(profileName, DbEnum.APP_FEEDBACK_PROFILE);
  }

  public int getImmediateDailyCounter() {
    String result = parameters.get(IMMEDIATE_DAILY_QUOTA_COUNTER);
    // An absent key means 0; a stored value that is not an integer makes parseInt throw
    // NumberFormatException.
    return result != null ? Integer.parseInt(result) : 0;
  }
  public void setImmediateDailyCounter(int countValue) {
    parameters.put(IMMEDIATE_DAILY_QUOTA_COUNTER, Integer.toString(countValue));
  }
  public long getImmediateLastUpdatedTimeMillis() {
    String result = parameters.get(IMMEDIATE_LAST_UPDATED_TIME_MILLIS);
    // A missing time reads as 0L, the same as epoch zero; "1500" reads back as 1500.
    return result != null ? Long.parseLong(result) : 0L;
  }
  public void setImmediateLastUpdatedTimeMillis(long lastUpdatedTimeMillis) {
    parameters.put(IMMEDIATE_LAST_UPDATED_TIME_MILLIS, Long.toString(lastUpdatedTimeMillis));
  }
  public String getKeyedAppState() {
    return parameters.get(KEYED_APP_STATE);
  }
  public void setKeyedAppState(String keyedAppState) {
    parameters.put(KEYED_APP_STATE, keyedAppState);
  }
  public SentStatus getSentStatus() {
    // Starts from "NOT_SENT" and replaces it only when the key exists; a key present with a null
    // value, or with an unknown name, makes valueOf throw.
    String result = SentStatus.NOT_SENT.name();
    if(parameters.containsKey(SENT_STATUS))
      result = parameters.get(SENT_STATUS);
    return SentStatus.valueOf(result);
  }
  public void setSentStatus(SentStatus sentStatus) {
    parameters.put(SENT_STATUS, sentStatus.name());
  }
}
