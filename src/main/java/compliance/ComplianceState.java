/*
 * The three states a compliance rule can be in.
 */
package compliance;

public enum ComplianceState {
    COMPLIANT,
    END_ACTION_TAKEN,
    PROMPTING
}
