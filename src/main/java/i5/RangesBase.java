package i5;

/**
 * Empty base of RangesImpl, with no fields or methods.
 */
class RangesBase {
}
