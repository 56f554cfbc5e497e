package coroutines;

/**
 * Base of the nodes a job keeps for its completion handlers. It declares no members; the nodes
 * built on it bring their own.
 */
public abstract class JobNode {
}
