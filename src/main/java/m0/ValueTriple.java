/*
 * Immutable holder for three strings, each set once in the constructor and read through a getter;
 * the no-argument constructor leaves all three null.
 */
package m0;

public class ValueTriple {

    private final String firstValue;
    private final String secondValue;
    private final String thirdValue;

    public ValueTriple() {
        this(null, null, null);
    }

    public ValueTriple(String firstValue, String secondValue, String thirdValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    public String getThirdValue() {
        return thirdValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public String getFirstValue() {
        return firstValue;
    }
}
