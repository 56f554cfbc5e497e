package com.solrator.identityGuard.mobilesc.sdk.util.rootcheck;

/**
 * Different levels to be aware of while checking for rooting.
 */
public enum IgnoreRootCheckFor {
	 /**
	  * Declaration order fixes ordinal() values, so reordering changes any stored or compared
	  * ordinal.
	  */
	 BASIC,
	 
	 STANDARD,
	 
	 INSTALLED_ROOTED_APPS,
	 
	 ROOTBEER_LIB
	 
}
