/*
 * Adds no members and serves only as the base of SequenceBuilder.
 */
package sequences;

class SequenceCore extends SequenceRoot {
}
