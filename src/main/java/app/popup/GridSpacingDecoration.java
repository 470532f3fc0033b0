package app.popup;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Offsets are in pixels. Each side of every item gets the spacing, so neighbours are twice apart:
 * horizontal 12 gives 24 between items and 12 at the edges.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration{
    private int verticalSpacing;
    private int horizontalSpacing;
    private int bottomEdge;
    private int topEdge;

    public GridSpacingDecoration(int verticalSpacing, int horizontalSpacing, int topEdge, int bottomEdge) {
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
        this.bottomEdge = bottomEdge;
        this.topEdge = topEdge;
    }
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Apply horizontal spacing to the left and right of each item
        outRect.left = outRect.right = horizontalSpacing;

        // Apply vertical spacing to the top and bottom of each item
        outRect.top = outRect.bottom = verticalSpacing;

        // The first item gets the top edge spacing
        if (parent.getChildAdapterPosition(view) == 0) {
            // Only adapter position 0 gets topEdge. In a three-column grid, positions 1 and 2 keep
            // verticalSpacing.
            outRect.top = topEdge;
        }

        // The last item gets the bottom edge spacing
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            // Needs an attached adapter. A single item gets both topEdge and bottomEdge.
            outRect.bottom = bottomEdge;
        }
    }
}
