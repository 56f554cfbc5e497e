package u3;

/**
 * A marker interface without members.
 */
public interface DragMarker {
}
