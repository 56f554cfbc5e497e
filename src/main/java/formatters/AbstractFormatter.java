/*
 * Formatter base whose helper replaces a Provider argument with its get result and passes other
 * objects through.
 */
package formatters;

import logging.Provider;

public abstract class AbstractFormatter implements Formatter {

  protected AbstractFormatter() {
  }

  protected static Object unwrap( Object wrapped ) {
    if( wrapped instanceof Provider ) {
      wrapped = ( (Provider)wrapped ).get();
    }
    return wrapped;
  }
}
