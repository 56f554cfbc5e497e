package s3;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.h00dor_2;

import app.personalization.ReorderableAdapter;
import u3.DragController;

public class ReorderCallback extends h00dor_2.veltatec_2 {

    private final ReorderableAdapter adapter;
    private final DragController dragController;

    public ReorderCallback(ReorderableAdapter adapter, DragController dragController) {
        this.adapter = adapter;
        this.dragController = dragController;
    }

    @Override
    public void HodooR(RecyclerView.ViewHolder viewHolder, int direction) {
        // Removes the item at the holder's current adapter position.
        adapter.removeItem(viewHolder.getAdapterPosition());
    }

    @Override
    public int hoD0r(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // up, down, left and right
        final int dragFlags = 15;
        // Swipe flags are 0 while drag flags cover all four directions.
        final int swipeFlags = 0;
        return h00dor_2.veltatec_2.Hodooor(dragFlags, swipeFlags);
    }

    @Override
    public boolean hodoooR() {
        return false;
    }

    @Override
    public boolean hoDooor() {
        return false;
    }

    @Override
    public boolean hoDoor(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Items only move among holders of the same view type; a mixed pair is refused.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // The adapter is moved before reporting success.
        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void hoDor(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The base handling runs before the drag controller's dragging flag is cleared.
        super.hoDor(recyclerView, viewHolder);
        dragController.setDragging(false);
    }
}
