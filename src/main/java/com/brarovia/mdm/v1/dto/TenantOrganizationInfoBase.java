/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.brarovia.mdm.v1.dto;

public abstract class TenantOrganizationInfoBase {

}
