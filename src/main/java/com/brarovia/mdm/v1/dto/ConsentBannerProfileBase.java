package com.brarovia.mdm.v1.dto;

/**
 * Base of the consent banner profiles the server sends.
 */
public abstract class ConsentBannerProfileBase {

}
