/*
 * Holds a text value; Exception's own message stays null because none is passed.
 */
package error;

public class TextException extends Exception {
    private final String text;

    public TextException(String text) {
        this.text = text;
    }

    public String getText() { return text; }
}
