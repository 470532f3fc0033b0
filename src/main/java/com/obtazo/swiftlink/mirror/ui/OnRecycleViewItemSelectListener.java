package com.obtazo.swiftlink.mirror.ui;

import android.view.View;

/**
 * Implementations receive the item view itself together with its adapter position.
 */
public interface OnRecycleViewItemSelectListener {
    /**
     * item选择事件的回调
     *
     * @param view     focused view
     * @param position view position
     * @param isAttach event type
     */
    void onItemSelected(View view, int position, boolean isAttach);
}
