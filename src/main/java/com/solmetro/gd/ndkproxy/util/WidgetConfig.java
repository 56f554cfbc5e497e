/*
 * Adds nothing to AgentSettings; it only makes that type available under this package's name.
 */
package com.solmetro.gd.ndkproxy.util;

import com.solmetro.gd.securityconfig.AgentSettings;

public class WidgetConfig extends AgentSettings {
}
