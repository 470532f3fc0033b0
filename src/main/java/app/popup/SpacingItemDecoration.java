/*
 * Sets RecyclerView item spacing: every item gets a uniform gap on each side, and the first and
 * last items in the adapter get their own leading and trailing gaps. The orientation flag decides
 * whether those edge gaps replace the top and bottom values or the left and right ones. All values
 * are in pixels, because they are written straight into the offset rectangle.
 */
package app.popup;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacingVertical;
    private int spacingHorizontal;
    private int spacingStart;
    private int spacingEnd;
    private boolean vertical = false;

    /**
     * This four-argument form always treats the list as vertical, so spacingStart and spacingEnd
     * replace the top of the first item and the bottom of the last.
     */
    public SpacingItemDecoration(int spacingVertical, int spacingHorizontal, int spacingStart, int spacingEnd) {
        this.spacingVertical = spacingVertical;
        this.spacingHorizontal = spacingHorizontal;
        this.spacingEnd = spacingEnd;
        this.spacingStart = spacingStart;
        vertical = true;
    }

    public SpacingItemDecoration(int spacingVertical, int spacingHorizontal, int spacingStart, int spacingEnd, boolean vertical) {
        this.spacingVertical = spacingVertical;
        this.spacingHorizontal = spacingHorizontal;
        this.spacingEnd = spacingEnd;
        this.spacingStart = spacingStart;
        this.vertical = vertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.right = spacingHorizontal;
        outRect.left = spacingHorizontal;
        outRect.bottom = spacingVertical;
        outRect.top = spacingVertical;

        if (vertical) {
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacingStart;
            }
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = spacingEnd;
            }
        } else {
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = spacingStart;
            }
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.right = spacingEnd;
            }
        }
    }
}
