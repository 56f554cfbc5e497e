package collections;

public class IntIteratorBase {
}
