/*
 * Orders values with null before any non-null value, and treats the same reference, including two
 * nulls, as equal.
 */
package comparators;

class NullSafeComparator {

  public static <T extends Comparable<?>> int compare( T o1, T o2 ) {
    if( o1 == o2 ) {
      return 0;
    } else if( o1 == null ) {
      return -1;
    } else if( o2 == null ) {
      return 1;
    } else {
      return ( (Comparable) o1 ).compareTo( o2 );
    }
  }

}
