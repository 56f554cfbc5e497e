package com.brarovia.mdm.v1.dto;

/**
 * Enrolment state reported to the server; its ordinal is the number sent.
 */
public enum EnrollmentStateType {
    NOT_ENROLLED,
    ENROLLED
}
