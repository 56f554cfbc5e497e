/*
 * Compliance actions with fixed numeric codes 0 to 4; profiles store them by name.
 */
package compliance;

public enum EnforcementAction {
    NOTHING(0),
    PROMPT(1),
    UNTRUST(2),
    DEACTIVATE(3),
    WIPE(4);

    private final int numericalValue;
    EnforcementAction(int intValue) {
        this.numericalValue = intValue;
    }
    public int getNumericalValue() { return numericalValue; }
}
