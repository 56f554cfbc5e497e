/*
 * Adds no members and only links SequenceOps to SequenceBuilder's static helpers.
 */
package sequences;

class SequenceBase extends SequenceBuilder {
}
