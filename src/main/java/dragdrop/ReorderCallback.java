package dragdrop;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.personalization.ReorderableAdapter;

/**
 * Drives drag-and-drop reordering for a RecyclerView through ItemTouchHelper. Drags are started
 * from outside this class because long-press dragging is turned off. Each accepted move is
 * forwarded to the ReorderableAdapter. When the item's interaction ends, dragController is told
 * that dragging has stopped.
 */
public class ReorderCallback extends ItemTouchHelper.Callback {

    private final ReorderableAdapter adapter;
    private final DragCallback dragController;

    public ReorderCallback(ReorderableAdapter adapter, DragCallback dragController) {
        this.adapter = adapter;
        this.dragController = dragController;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Uses the holder's current adapter position, so the removed item is the one now displayed
        // there.
        adapter.removeItem(viewHolder.getAdapterPosition());
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // up, down, left and right
        final int dragFlags = 15;
        // Zero swipe flags allow no swipe directions, which matches isItemViewSwipeEnabled
        // returning false.
        final int swipeFlags = 0;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long press disabled, a drag only begins when code calls ItemTouchHelper.startDrag
        // for a holder.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Only rows of the same view type can be exchanged; returning false leaves both rows where
        // they are.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // ItemTouchHelper calls clearView when the drag ends; the flag reports that no drag is
        // active anymore.
        dragController.onDragStateChanged(false);
    }
}
