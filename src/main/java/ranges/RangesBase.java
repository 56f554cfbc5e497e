/*
 * Empty base class with no members, extended by RangesImpl.
 */
package ranges;

class RangesBase {
}
