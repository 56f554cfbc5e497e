/*
 * Adds nothing to DetectionToggle; it only makes that type available under this package's name.
 */
package com.solmetro.gd.ndkproxy.util;

import com.solmetro.gd.securityconfig.DetectionToggle;

public class SnackBarConfig extends DetectionToggle {
}
