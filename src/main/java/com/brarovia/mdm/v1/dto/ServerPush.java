package com.brarovia.mdm.v1.dto;

/**
 * Base of the messages that the management server pushes to the client.
 */
public abstract class ServerPush {
}
