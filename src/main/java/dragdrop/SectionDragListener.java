package dragdrop;

import android.app.Activity;
import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.personalization.AppsAdapter;

import filters.ViewType;

import listitems.SectionedItem;

import launcherutil.UiUtils;

/**
 * Base abstract class for any section drag listeners.
 * A section drag listener is the listener that is used during the drag and drop process, and
 * ultimately will determine where to drop an item.
 * This class contains the base functionality needed for all sections drag listeners, yet allows
 * descendants to control the boundaries of certain aspects.
 */
public abstract class SectionDragListener implements View.OnDragListener {
    private SectionListener sectionListener;
    private DragCallback callback;
    private Activity activity;

    protected SectionDragListener(SectionListener sectionListener, DragCallback callback, Activity activity) {
        this.sectionListener = sectionListener;
        this.callback = callback;
        this.activity = activity;
    }

    public abstract RecyclerView getFavoritesView();

    public abstract RecyclerView getSectionsView();

    public abstract List<Integer> getFavoriteIds();

    public abstract List<Integer> getSectionIds();

    public abstract int getFavoritesLimit();

    /**
     * Scroll the provided recyclerview.
     * This method will always scroll up or down one position depending on the drag item location.
     * It also accounts for the divider when the sections list is empty.
     *
     * @param recyclerView the recycler view to scroll
     * @param dragView     the view that is being dragged, used to determine position
     */
    protected void autoScroll(RecyclerView recyclerView, View dragView) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        int dividerAdjustment = UiUtils.getDividerAdjustment(activity);
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible;

        // The sections view's count is checked whichever view is scrolled. When sections is empty,
        // the last boundary is shifted by the divider adjustment.
        if (getSectionsView().getAdapter().getItemCount() > 0) {
            lastVisible = layoutManager.findLastVisibleItemPosition();
        } else {
            lastVisible = layoutManager.findLastVisibleItemPosition() + dividerAdjustment;
        }

        int scrollPosition;
        // Scrolls only when the dragged view is at the first or last boundary index; otherwise
        // returns without scrolling.
        if (firstVisible == recyclerView.getChildAdapterPosition(dragView)) {
            // Clamped at 0, so a drag at index 0 scrolls to 0.
            scrollPosition = Math.max(firstVisible - 1, 0);
        } else if (lastVisible == recyclerView.getChildAdapterPosition(dragView)) {

            // Clamped to the item count. For example, last visible 9 with 10 items gives min(10,
            // 10) = 10.
            scrollPosition = Math.min(lastVisible + 1, recyclerView.getAdapter().getItemCount());
        } else {
            return;
        }
        recyclerView.smoothScrollToPosition(scrollPosition);

    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_ENDED:
                // ENDED also follows a completed drop, so onMoveFinished can be called again here.
                callback.onMoveFinished();
                callback.onDragStateChanged(false);
                break;
            case DragEvent.ACTION_DRAG_STARTED:
                callback.onDragStateChanged(true);
                break;
            case DragEvent.ACTION_DROP:
                View localState = (View) event.getLocalState();
                // The view id picks the destination and is also used as the insert index in
                // same-list moves.
                int dropViewId = view.getId();

                //Setup the state of the destination recyclerview and boolean indicating favorites.
                RecyclerView destination;
                boolean isFavorite;
                //Check for ID first to ascertain what layout is being dropped into
                if (getFavoriteIds().contains(dropViewId)) {
                    destination = getFavoritesView();
                    isFavorite = false;
                } else if (getSectionIds().contains(dropViewId)) {
                    destination = getSectionsView();
                    isFavorite = true;
                } else {
                    destination = (RecyclerView) view.getParent();
                    // Falls back to the parent RecyclerView and compares its id against the
                    // section ids.
                    isFavorite = getSectionIds().contains(destination.getId());
                }

                //Setup the state of the Source item being moved across different RecyclerViews.
                RecyclerView source = (RecyclerView) localState.getParent();
                // A local state with no parent has its source chosen by its own id: sections if it
                // matches a section id, favorites otherwise.
                if (source == null) {
                    //Does not get a parent from the data transfer, so need to approximate the source.
                    if (getSectionIds().contains(((View) event.getLocalState()).getId())) {
                        source = getSectionsView();
                    } else {
                        source = getFavoritesView();
                    }
                }

                //If all is not null, perform the move operation
                if (source != null) {
                    boolean isSameListMove = (destination == source);

                    AppsAdapter sourceAdapter = (AppsAdapter) source.getAdapter();
                    AppsAdapter destinationAdapter = (AppsAdapter) destination.getAdapter();
                    List<SectionedItem> destinationApps = destinationAdapter.getApps();

                    //Cancel the drag if moving to sections and there isn't room.
                    if (source != destination && destination == getSectionsView() && destinationApps.size() >= getFavoritesLimit()) {
                        callback.onMoveFinished();
                        return true;
                    }

                    //Start the move operation.
                    int startPosition = sourceAdapter.getDraggedPosition();
                    // The item is read before removal, so the removal below cannot shift which
                    // item is moved.
                    SectionedItem item = sourceAdapter.getApps().get(startPosition);
                    item.setType(isFavorite ? ViewType.FAVORITES : ViewType.SECTIONS);

                    //Move from the current position and add in place for recycler view.
                    List<SectionedItem> sourceApps = sourceAdapter.getApps();
                    if (isSameListMove) {
                        // Index equal to size is allowed and means append; anything larger, or no
                        // change of position, cancels.
                        if (dropViewId > sourceApps.size() || startPosition == dropViewId) {
                            //If moving out of bounds, or moving to the same location, cancel.
                            callback.onMoveFinished();
                            return true;
                        }
                        SectionedItem movedItem = sourceApps.get(startPosition);
                        // Removal comes before insertion, so the index refers to the list without
                        // the item. For example, [A,B,C] from 0 to 2 gives [B,C,A].
                        sourceApps.remove(startPosition);
                        sourceApps.add(dropViewId, movedItem);
                    } else {
                        // Remove from original list and add to new one.
                        sourceApps.remove(startPosition);
                    }
                    sourceAdapter.setApps(sourceApps);

                    // Add the item to the destination list; a same-list move has already put it back.
                    if (!isSameListMove) destinationApps.add(item);
                    destinationAdapter.setApps(destinationApps);

                    //Update the empty state of favorites/sections where needed.
                    if (source == getSectionsView() && sourceAdapter.getApps().isEmpty()) {
                        sectionListener.setSectionsEmpty(true);
                    }
                    if (source == getFavoritesView() && sourceAdapter.getApps().isEmpty()) {
                        sectionListener.setFavoritesEmpty(true);
                    }
                    if (destination == getSectionsView()) {
                        sectionListener.setSectionsEmpty(false);
                    }
                    if (destination == getFavoritesView()) {
                        sectionListener.setFavoritesEmpty(false);
                    }

                    callback.onMoveFinished();

                    // onDropped always follows onMoveFinished for a completed move.
                    callback.onDropped(isFavorite);
                }
                break;
        }
        // Location events are handled after the switch and only for views inside favorites, which
        // then scroll that list.
        if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION && view.getParent() == getFavoritesView()) {
            autoScroll(getFavoritesView(), view);
        }
        return true;
    }

}
