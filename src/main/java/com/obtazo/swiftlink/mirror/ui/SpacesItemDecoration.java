/*
 * Adds fixed spacing around every RecyclerView item, with separate outer spacing above the first
 * item and below the last.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int mItemSpacesVertical, mItemSpacesHorizontal;
    private int mFirstItemTopSpace, mLastItemBottomSpace;

    public SpacesItemDecoration(int itemSpacesVertical, int itemSpacesHorizontal) {
        this.mItemSpacesVertical = itemSpacesVertical;
        this.mItemSpacesHorizontal =  itemSpacesHorizontal;
        // With this constructor the list ends get no outer space: the first item's top and the
        // last item's bottom are 0.
        this.mFirstItemTopSpace = 0;
        this.mLastItemBottomSpace = 0;
    }

    public SpacesItemDecoration(int itemSpacesVertical, int itemSpacesHorizontal, int firstSpace, int lastSpace) {
        this.mItemSpacesVertical = itemSpacesVertical;
        this.mItemSpacesHorizontal =  itemSpacesHorizontal;
        this.mLastItemBottomSpace = lastSpace;
        this.mFirstItemTopSpace = firstSpace;
    }


    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Each side gets the full spacing, so neighbouring items sit two vertical spacings apart;
        // for example, vertical 8 gives a 16 px gap between rows, since one item's bottom and the
        // next item's top both add.
        outRect.left = mItemSpacesHorizontal;
        outRect.right = mItemSpacesHorizontal;
        outRect.top = mItemSpacesVertical;
        outRect.bottom = mItemSpacesVertical;

        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = mFirstItemTopSpace;
        }
        // Checked separately from the first-item case, so a single-item list gets both the
        // first-top and the last-bottom values.
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = mLastItemBottomSpace;
        }
    }
}
