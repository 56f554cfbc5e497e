/*
 * Reads a kiosk-mode configuration out of the string-to-string parameters map held by the Profile
 * base class, tagged with DbEnum.KIOSK_MODE. Most accessors look up one fixed key and either
 * return the raw string or parse it with Boolean.parseBoolean, so a missing key or any text other
 * than "true" (case ignored) reads as false. getHardwareKeyMap instead scans every entry for keys
 * starting with "key.id." and builds a key code to enabled map from them. Nothing in this class
 * writes to the map; its contents come from the constructor.
 */
package com.garrobex.ema.service.persistence;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public class KioskProfile extends Profile {

  /**
   * Keys into the parameters map; renaming any of these strings means values already stored under
   * the old text can no longer be read.
   */
  private static final String AIR_COMMAND_KEY = "air.command";

  private static final String AIR_VIEW_KEY = "air.view";

  private static final String ALLOW_NOTIFICATIONS_FEATURE = "allow.notifications";

  private static final String APP_PACKAGE_NAME_LIST_KEY = "app.identifier.list";

  private static final String CLEAR_ALL_NOTIFICATIONS_KEY = "clear.all.notifications";

  private static final String GLOBAL_ACTIONS_FEATURE = "global.actions";

  /**
   * A prefix rather than a full key: an entry such as "key.id.82" carries the setting for key code
   * 82, and the trailing dot belongs to the prefix.
   */
  private static final String KEYCODE_ID_KEY = "key.id.";

  private static final String MULTI_WINDOW_KEY = "multi.window";

  private static final String NAVIGATION_BAR_KEY = "navigation.bar";

  private static final String SETTINGS_CHANGES_KEY = "settings.changes";

  private static final String SHOW_HOME_BUTTON_FEATURE = "show.home.button";

  private static final String SHOW_KEYGUARD_FEATURE = "show.keyguard";

  private static final String SHOW_SYSTEM_INFO_FEATURE = "show.system.info";

  private static final String SINGLE_MODE = "single.mode";

  private static final String SINGLE_MODE_APP = "selected.app.identifier";

  private static final String SMART_CLIP_KEY = "smart.clip";

  private static final String STATUS_BAR_KEY = "status.bar";

  private static final String STATUS_BAR_EXPANSION_KEY = "status.bar.expansion";

  private static final String SYSTEM_BAR_KEY = "system.bar";

  private static final String TASK_BUTTONS_FEATURE = "task.buttons";

  private static final String TASK_MANAGER_KEY = "task.manager";

  private static final String WIPE_RECENT_TASKS_KEY = "wipe.recent.tasks";


  /**
   * Rebuilds a stored profile by chaining to the name-only constructor, so the base class records
   * the name and kiosk type, and then setting id, signature and parameters. The passed map is
   * assigned directly, so later reads see any changes the caller makes to it.
   */
  public KioskProfile(int id, String name, String signature, Map<String, String> parameters) {
    this(name);
    this.id = id;
    this.signature = signature;
    this.parameters = parameters;
  }

  public KioskProfile(String name) {
    super(name, DbEnum.KIOSK_MODE);
  }

  /**
   * AirCommand getter
   */
  public String getAirCommand() {
    return parameters.get(AIR_COMMAND_KEY);
  }

  /**
   * AirView getter
   */
  public String getAirView() {
    return parameters.get(AIR_VIEW_KEY);
  }

  /**
   * App package name list
   */
  public String getAppPackageNameList() {
    return parameters.get(APP_PACKAGE_NAME_LIST_KEY);
  }

  /**
   * Clear all notifications getter
   */
  public String getClearAllNotifications() {
    return parameters.get(CLEAR_ALL_NOTIFICATIONS_KEY);
  }


  /**
   * Builds the hardware key map from the key id parameters. The setting for KEYCODE_MENU is also applied to
   * KEYCODE_APP_SWITCH.
   */
  public Map<Integer, Boolean> getHardwareKeyMap() {
    Map<Integer, Boolean> hardwareKeyMap = new HashMap<>();
    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      if (entry.getKey().startsWith(KEYCODE_ID_KEY)) {
        // Strips the prefix, so "key.id.3" gives "3"; a remainder that is not a decimal integer
        // makes Integer.valueOf throw NumberFormatException and ends the whole map build.
        String keyCodeId = entry.getKey().replace(KEYCODE_ID_KEY, "");
        // Boolean.valueOf turns "true" in any case into true and everything else, including null,
        // into false.
        hardwareKeyMap.put(Integer.valueOf(keyCodeId), Boolean.valueOf(entry.getValue()));

        // A menu entry is copied onto the app-switch key as well. Map iteration order is
        // unspecified, so when both a menu entry and an explicit app-switch entry exist, either
        // one may be written last.
        if (Integer.parseInt(keyCodeId) == KeyEvent.KEYCODE_MENU) {
          hardwareKeyMap.put(KeyEvent.KEYCODE_APP_SWITCH, Boolean.valueOf(entry.getValue()));
        }
      }
    }

    return hardwareKeyMap;
  }

  /**
   * MultiWindow getter
   */
  public String getMultiWindow() {
    return parameters.get(MULTI_WINDOW_KEY);
  }

  /**
   * Navigation bar getter
   */
  public String getNavigationBar() {
    return parameters.get(NAVIGATION_BAR_KEY);
  }

  /**
   * SettingsChanges getter
   */
  public String getSettingsChanges() {
    return parameters.get(SETTINGS_CHANGES_KEY);
  }

  /**
   * Selected app getter
   */
  public String getSingleModeApp() {
    return parameters.get(SINGLE_MODE_APP);
  }

  /**
   * @return the smartClip
   */
  public String getSmartClip() {
    return parameters.get(SMART_CLIP_KEY);
  }

  /**
   * @return the statusBar
   */
  public String getStatusBar() {
    return parameters.get(STATUS_BAR_KEY);
  }

  /**
   * @return the statusBarExpansion
   */
  public String getStatusBarExpansion() {
    return parameters.get(STATUS_BAR_EXPANSION_KEY);
  }

  /**
   * @return the systemBar
   */
  public String getSystemBar() {
    return parameters.get(SYSTEM_BAR_KEY);
  }

  /**
   * @return the taskManager
   */
  public String getTaskManager() {
    return parameters.get(TASK_MANAGER_KEY);
  }

  /**
   * @return the wipeRecentTasks
   */
  public String getWipeRecentTasks() {
    return parameters.get(WIPE_RECENT_TASKS_KEY);
  }

  /**
   * Allow notifications feature
   */
  public boolean isAllowNotificationsFeatureEnabled() {
    // parseBoolean returns false for null, so each feature flag here defaults to off when its key
    // is absent.
    return Boolean.parseBoolean(parameters.get(ALLOW_NOTIFICATIONS_FEATURE));

  }

  /**
   * Global actions feature
   */
  public boolean isGlobalActionsFeatureEnabled() {
    return Boolean.parseBoolean(parameters.get(GLOBAL_ACTIONS_FEATURE));
  }


  /**
   * Show home button feature
   */
  public boolean isShowHomeButtonFeatureEnabled() {
    return Boolean.parseBoolean(parameters.get(SHOW_HOME_BUTTON_FEATURE));
  }

  /**
   * Show keyguard feature
   */
  public boolean isShowKeyguardFeatureEnabled() {
    return Boolean.parseBoolean(parameters.get(SHOW_KEYGUARD_FEATURE));
  }


  /**
   * Show system info feature
   */
  public boolean isShowSystemInfoFeatureEnabled() {
    return Boolean.parseBoolean(parameters.get(SHOW_SYSTEM_INFO_FEATURE));
  }

  /**
   * single mode feature
   */
  public boolean isSingleMode() {
    return Boolean.parseBoolean(parameters.get(SINGLE_MODE));
  }

  /**
   * Task buttons feature
   */
  public boolean isTaskButtonsFeatureEnabled() {
    return Boolean.parseBoolean(parameters.get(TASK_BUTTONS_FEATURE));
  }

}
