package k5;

/**
 * Empty link between SequenceRoot and SequenceBuilder.
 */
class SequenceCore extends SequenceRoot {
}
