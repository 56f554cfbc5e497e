/*
 * Adds nothing to ThreatDetectionSettings; it only makes that type available under this package's
 * name.
 */
package com.solmetro.gd.ndkproxy.util;

import com.solmetro.gd.securityconfig.ThreatDetectionSettings;

public class ViewConfig extends ThreatDetectionSettings {
}
