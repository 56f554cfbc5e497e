package textutils;

/**
 * Empty base of StringHelper, with no fields or methods.
 */
class StringHelperBase {
}
