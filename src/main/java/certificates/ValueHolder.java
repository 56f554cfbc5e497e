/*
 * Holds an int, 0 until set, beside a validity flag that starts true and can only be cleared,
 * never restored.
 */
package certificates;

public class ValueHolder {
    private boolean isValid = true;
    private int value;

    public boolean isValid() {
        return isValid;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void invalidate() {
        isValid = false;
    }

    public int getValue() {
        return value;
    }
}
