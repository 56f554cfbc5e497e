/*
 * Empty package-private step extending NullSafeComparator, through which ComparatorFacade
 * inherits.
 */
package comparators;

class IntermediateComparator extends NullSafeComparator {

}
