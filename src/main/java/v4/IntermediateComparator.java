package v4;

/**
 * Declares no members; compare is inherited as a static method.
 */
class IntermediateComparator extends NullSafeComparator {

}
