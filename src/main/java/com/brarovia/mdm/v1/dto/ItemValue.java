package com.brarovia.mdm.v1.dto;

/**
 * Describes an arbitrary property value.
 */
public abstract class ItemValue {

}
