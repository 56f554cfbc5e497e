/*
 * Empty package-private step between IntermediateComparator and ComparatorFacade that adds
 * nothing.
 */
package comparators;

class BaseComparator extends IntermediateComparator {

}
