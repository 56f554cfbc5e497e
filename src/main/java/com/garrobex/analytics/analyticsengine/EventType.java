/*
 * Enumerates three event kinds, each carrying a fixed numeric code from 1000 to 1002.
 */
package com.garrobex.analytics.analyticsengine;

public enum EventType {
	FEATURE_ACTIVE(1000),FEATURE_INACTIVE(1001),ADOPTION_EVENT(1002);
	
	public final int eventCode;
	
	EventType(int eventCode) {
		this.eventCode = eventCode;
	}
	
	public int getCode(){
		return this.eventCode;
	}
}
