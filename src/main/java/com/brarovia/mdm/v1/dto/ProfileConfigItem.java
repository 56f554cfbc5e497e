package com.brarovia.mdm.v1.dto;

/**
 * Base of the profile items the server sends as configuration tasks.
 */
public abstract class ProfileConfigItem {

}
