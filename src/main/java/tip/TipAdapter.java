/*
 * Feeds a ViewPager2 with one ImageTipFragment per TipItem. setItems replaces the list and
 * refreshes every page, and createFragment builds a page's fragment from the item at that position
 * and hands it the item's click listener.
 */
package tip;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.obtazo.swiftlink.mirror.ui.Dialog.HelpDialog.imagetip.ImageTipFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the image tip dialog, one ImageTipFragment per TipItem.
 */
public class TipAdapter extends FragmentStateAdapter {
    /**
     * The adapter's own list: setItems copies the tips in, so later changes to the caller's list
     * only show after another setItems.
     */
    private final List<TipItem> items = new ArrayList<>();

    public TipAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    public void setItems(List<TipItem> tips) {
        items.clear();
        items.addAll(tips);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        TipItem item = items.get(position);
        ImageTipFragment fragment = ImageTipFragment.newInstance(item);
        // The listener can be null, meaning a tap on the description does nothing.
        fragment.setClickListener(item.getListener());
        return fragment;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
