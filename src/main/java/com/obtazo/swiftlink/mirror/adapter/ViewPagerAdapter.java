/*
 * Builds one preview page per media item for a ViewPager, choosing a video, audio or image page
 * from the item's type, and drives playback as the user swipes. Each page is itself the view added
 * to the pager, and it is kept in a position-keyed SparseArray from instantiateItem until
 * destroyItem. When a different page becomes primary, the previous page is stopped and the new one
 * is started. Playback is then posted one second later, so a quick swipe cancels the play still
 * pending for the page left behind. Returning POSITION_NONE makes the pager rebuild its pages
 * whenever the data set changes.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.obtazo.swiftlink.mirror.dlna.UpnpRender;
import com.obtazo.swiftlink.mirror.ui.tvplay.AudioRemoteFragment;
import com.obtazo.swiftlink.mirror.ui.tvplay.ImageRemoteFragment;
import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;
import com.obtazo.swiftlink.mirror.ui.tvplay.PreviewBar;
import com.obtazo.swiftlink.mirror.ui.tvplay.PreviewPage;
import com.obtazo.swiftlink.mirror.ui.tvplay.VideoRemoteFragment;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

    private PreviewBar mPreviewBar;
    /**
     * Created with the constructing thread's Looper, so the delayed play runs on that thread, and
     * the adapter must be built on a thread that has a Looper.
     */
    protected Handler handler = new Handler();
    protected Runnable playRunable = null;
    private ArrayList<MediaNode> mItems;
    private Context mContext;
    /**
     * Live pages keyed by pager position; an entry exists only between instantiateItem and
     * destroyItem for that position.
     */
    public SparseArray<PreviewPage> pages = new SparseArray<PreviewPage>(6);
    /**
     * -1 means no page is current, and clear() then finds nothing to clear.
     */
    public int currentPageIndex = -1;
    private boolean mIsNeedToPlay = false;
    private boolean isAutoPlay = false;
    boolean mIsNextItemPlaying = false;
    private UpnpRender renderControl;

    public ViewPagerAdapter(Context context, ArrayList<MediaNode> items, PreviewBar previewBar,
                            UpnpRender renderControl) {
        mItems = items;
        mContext = context;
        mPreviewBar = previewBar;
        this.renderControl = renderControl;
    }

    public void clear() {
        PreviewPage currentFrag = pages.get(currentPageIndex);
        if (currentFrag != null) {
            currentFrag.clear();
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
        PreviewPage item;

        MediaNode node = mItems.get(position);
        if (node.isVideo()) {
            item = new VideoRemoteFragment(mContext);
        } else if (node.isAudio()) {
            item = new AudioRemoteFragment(mContext);
        } else {
            item = new ImageRemoteFragment(mContext);
        }
        pages.put(position, item);

        item.setNode(node);
        // The last item gets null; with 5 items, position 4 fails the check 4 + 1 < 5 and so has
        // no next node.
        item.setNextNode(position + 1 < mItems.size() ? mItems.get(position + 1) : null);
        item.setRenderer(renderControl);
        parent.addView((View) item);
        return item;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Repeated calls for the page that is already current do nothing, so that page is not
        // restarted or played again.
        if (position == currentPageIndex) {
            return;
        }

        PreviewPage currentFrag = pages.get(currentPageIndex);
        if (currentFrag != null && !mIsNextItemPlaying) {
            currentFrag.stop();
        }

        final PreviewPage nextFrag = pages.get(position);
        // The page is not instantiated yet, so currentPageIndex stays unchanged and a later call
        // for this position tries again.
        if (nextFrag == null) {
            return;
        }
        nextFrag.start();
        currentPageIndex = position;

        if (mIsNextItemPlaying) {
            mIsNextItemPlaying = false;
            nextFrag.showNextView();
            return;
        }

        // Cancels a play still pending for a page the user has swiped past; swiping 2, 3, 4 within
        // one second ends with only page 4 playing.
        if (this.playRunable != null) {
            handler.removeCallbacks(this.playRunable);
            this.playRunable = null;
        }

        // A non-null renderer alone is enough to schedule play, even when neither flag is set.
        if (mIsNeedToPlay || isAutoPlay || renderControl != null) {
            this.playRunable = new Runnable() {

                @Override
                public void run() {
                    playRunable = null;
                    // The conditions are checked again because the flags can change during the
                    // one-second delay.
                    if (mIsNeedToPlay || isAutoPlay || renderControl != null) {
                        nextFrag.play();
                        if (mIsNeedToPlay) {
                            mIsNeedToPlay = false;
                            mPreviewBar.updatePlayPauseButton(true);
                        }
                    }
                }
            };

            handler.postDelayed(this.playRunable, 1000);
        }
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object object) {
        // Resetting the index keeps clear() and setPrimaryItem from treating a removed page as
        // current.
        if (position == currentPageIndex) {
            currentPageIndex = -1;
        }

        PreviewPage frag = pages.get(position);
        if (frag != null) {
            parent.removeView((View) frag);
            pages.remove(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so comparing by identity is enough.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mItems.get(position).getName();
    }

    @Override
    public int getItemPosition(Object object) {
        // The pager treats every page as gone on notifyDataSetChanged and instantiates them again,
        // so page types follow the current items.
        return PagerAdapter.POSITION_NONE;
    }
}
