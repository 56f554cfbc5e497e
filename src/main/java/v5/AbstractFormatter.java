package v5;

import r5.ValueSupplier;

public abstract class AbstractFormatter implements Formatter {

  protected AbstractFormatter() {
  }

  /**
   * Unwraps one level only; other values, including null, pass through unchanged.
   */
  protected static Object unwrap( Object wrapped ) {
    if( wrapped instanceof ValueSupplier ) {
      wrapped = ( (ValueSupplier)wrapped ).get();
    }
    return wrapped;
  }
}
