/*
 * Adds nothing to SideloadSettings; it only makes that type available under this package's name.
 */
package com.solmetro.gd.ndkproxy.util;

import com.solmetro.gd.securityconfig.SideloadSettings;

public class MenuConfig extends SideloadSettings {
}
