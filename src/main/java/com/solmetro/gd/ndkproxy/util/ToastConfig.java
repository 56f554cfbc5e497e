/*
 * Adds nothing to EnabledToggle; it only makes that type available under this package's name.
 */
package com.solmetro.gd.ndkproxy.util;

import com.solmetro.gd.securityconfig.EnabledToggle;

public class ToastConfig extends EnabledToggle {
}
