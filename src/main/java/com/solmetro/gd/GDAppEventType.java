package com.solmetro.gd;

/**
* 
* Enumerates the types of GD events
*
*/
public enum GDAppEventType {
	
	
	/**
	 * Sent at runtime when authorization is successful 
	 */
	GDAppEventAuthorized,

	/**
	 * Sent at runtime when authorization fails
	 */
	GDAppEventNotAuthorized,

	/**
	 * Sent at runtime when an update is received that updates the remote settings
	 */
	GDAppEventRemoteSettingsUpdate,

	/**
	 * Sent at runtime when an update is received that updates the services 
	 */
	GDAppEventServicesUpdate,
	
	/**
	 * Sent at runtime when an update is received that updates the policy 
	 */
	GDAppEventPolicyUpdate,
	
	/**
	 * Sent at runtime when an update is received that updates the entitlements
	 */
	GDAppEventEntitlementsUpdate,
	
	/**
	 * Sent at runtime when authorization is successful in the background
	 */
	GDAppEventBackgroundAuthorized,

	/**
	 * Sent at runtime when authorization fails in the background
	 */
	GDAppEventBackgroundNotAuthorized

}
