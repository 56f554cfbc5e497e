/*
 * Holds one string fixed at construction, with no setter.
 */
package util;

public class ValueHolder {

  private String value;

  public ValueHolder( String value ) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

}
