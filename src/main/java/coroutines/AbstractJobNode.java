/*
 * Abstract JobNode subtype that adds no members of its own; subclasses inherit all behaviour from
 * JobNode.
 */
package coroutines;

public abstract class AbstractJobNode extends JobNode {

}
