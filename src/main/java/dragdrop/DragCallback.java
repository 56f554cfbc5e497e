package dragdrop;

/**
 * Interface that optionally handles the later steps of the drag and drop process.
 */

public interface DragCallback {
    /**
     * Called when a section icon has been 'dropped' into either favorites or sections.
     * @param favorite isTrue if favorites
     */
    void onDropped(boolean favorite);

    /**
     * Called when the item has either been dropped, invalidated or has otherwise finished the drag and drop process.
     */
    void onMoveFinished();

    /**
     * Called whenever a drag event begins or ends, to control UI elements outside of the draggable area.
     * @param started is true if the drag event started
     */
    void onDragStateChanged(boolean started);
}
