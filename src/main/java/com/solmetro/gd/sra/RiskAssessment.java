package com.solmetro.gd.sra;

/**
 * Model of the risk assessment section of an SRA response.
 */
public class RiskAssessment {
}
