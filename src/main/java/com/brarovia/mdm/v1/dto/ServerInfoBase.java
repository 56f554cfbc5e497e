package com.brarovia.mdm.v1.dto;

/**
 * Base class for server information.
 */
public abstract class ServerInfoBase {

}
