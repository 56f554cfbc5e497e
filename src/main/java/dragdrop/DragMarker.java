package dragdrop;

/**
 * A marker interface without members.
 */
public interface DragMarker {
}
