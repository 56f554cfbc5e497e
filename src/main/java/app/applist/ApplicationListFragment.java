/*
 * Shows the item order from LauncherController as a vertical list. On creating its view it
 * inflates a layout and fills its RecyclerView through a PersonalizationAdapter built from the
 * attached Activity. On tablets it also adds a decoration that spaces the items apart. The host
 * Activity is kept only between attach and detach, and the adapter is built inside that window.
 */
package app.applist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.personalization.PersonalizationAdapter;

import resourceids.DimenIds;
import resourceids.LayoutIds;
import resourceids.ViewIds;

import launcherutil.UiUtils;

import com.solmetro.launcher.controller.LauncherController;

public class ApplicationListFragment extends Fragment {
    /**
     * Created in onCreateView and read by SpacingDecoration for the item count, so the decoration
     * depends on the view having been created.
     */
    private PersonalizationAdapter adapter;
    private Activity host;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        host = (Activity) context;
    }

    private RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(LayoutIds.applicationList, container, false);

        final RecyclerView recyclerView = layout.findViewById(ViewIds.recyclerView);
        // Tells RecyclerView that its own size does not change with adapter contents, so it can
        // skip measuring itself again when items change.
        recyclerView.setHasFixedSize(true);


        final RecyclerView.LayoutManager layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);

        // onAttach runs before onCreateView in the fragment lifecycle, so host is set at this
        // point.
        adapter = new PersonalizationAdapter(host, LauncherController.getInstance().getItemOrder());
        recyclerView.setAdapter(adapter);

        // Only tablets get the spacing between items; on phones the list has no decoration.
        if (UiUtils.isTablet(getContext())) {
            int itemSpacing = getContext().getResources().getDimensionPixelSize(DimenIds.itemSpacing);
            SpacingDecoration decoration = new SpacingDecoration(itemSpacing);

            recyclerView.addItemDecoration(decoration);
        }

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        public SpacingDecoration(int spacing) {

            this.spacing = spacing;
        }

        // spacing below every item except the last one
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Example with 5 items: positions 0 to 3 get the spacing and position 4 does not. A
            // view with no adapter position reports -1, which also passes the test whenever the
            // adapter has at least one item.
            if (parent.getChildAdapterPosition(view) < adapter.getItemCount() - 1) {
                outRect.bottom = spacing;
            }
        }
    }
}
