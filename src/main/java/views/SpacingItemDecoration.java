/*
 * Gives every RecyclerView item the same left and right offsets, as set through setSpacing; top
 * and bottom offsets are left as passed in.
 */
package views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Both offsets default to 0, which adds no spacing until setSpacing is called.
     */
    private int left = 0;
    private int right = 0;


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.right = right;
        outRect.left = left;
    }


    public void setSpacing(int left, int right) {
        this.left = left;
        this.right = right;
    }
}
