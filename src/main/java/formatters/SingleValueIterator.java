/*
 * Endless iterator that returns the one wrapped value on every call, so callers must stop on their
 * own.
 */
package formatters;

import java.util.Iterator;

class SingleValueIterator<E> implements Iterator<E> {

  private final E value;

  SingleValueIterator( E value ) {
    this.value = value;
  }

  @Override
  public boolean hasNext() {
    return true;
  }

  @Override
  public E next() {
    return value;
  }
}
