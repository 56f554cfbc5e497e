/*
 * Public entry exposing the package-private null-safe comparison under the same signature.
 */
package comparators;

public final class ComparatorFacade extends BaseComparator {

  public static <T extends Comparable<?>> int compare( T o1, T o2 ) {
    return NullSafeComparator.compare( o1, o2 );
  }

}
