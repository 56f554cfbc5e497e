/*
 * Adds nothing to ApkListSettings; it only makes that type available under this package's name.
 */
package com.solmetro.gd.ndkproxy.util;

import com.solmetro.gd.securityconfig.ApkListSettings;

public class ToolbarConfig extends ApkListSettings {
}
