/*
 * Empty root of the class chain that ends in the public Sequences class.
 */
package sequences;

class SequenceRoot {
}
