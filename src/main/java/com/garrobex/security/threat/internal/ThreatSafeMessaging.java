/*
 * A Threat of type SafeMessaging that declares no queries of its own.
 */
package com.garrobex.security.threat.internal;

public class ThreatSafeMessaging extends Threat {
    ThreatSafeMessaging() {
        super(ThreatType.SafeMessaging);
    }
}
