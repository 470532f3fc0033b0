/*
 * Shows a swipeable set of help pages with a row of indicator dots, wiring a pager adapter over
 * the shared introduceItems list when the view is constructed. Callers set the click listeners
 * first and then call refresh, which builds the Wi-Fi settings listener, fills the four default
 * pages once and redraws the pager. Each item captures the listener fields as they are when it is
 * created, so listeners set later do not reach existing pages. Page selection flows from the pager
 * callback into the dot state and the optional PageChangedListener, while nextPage and
 * setCurrentPage move the pager from outside. setPageCount trims trailing pages and hides their
 * dots.
 */
package com.obtazo.swiftlink.mirror.ui;

import app.util.UiUtil;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import java.util.ArrayList;
import com.obtazo.reward.viewcontrols.WrapContentHeightViewPager;

// 帮助内容
public class IntroduceView extends LinearLayout {

    /**
     * Receives the pager position each time a page becomes selected, after the dots have been
     * updated.
     */
    public interface PageChangedListener {
        void onPageChanged(int currentPage);
    }

    // 链接点击回调
    public interface LinkClickedListener {

    }

    private WrapContentHeightViewPager viewPager;

    /**
     * One entry per child of the indicator container, in layout order, so a dot's index equals the
     * page position it marks.
     */
    private ImageView[] indicators;
    /**
     * Last position applied by updateIndicators; it starts at 0 to match the first dot, which
     * initIndicators selects.
     */
    private int currentPage = 0;
    private int pageCount = 0;

    private PageChangedListener pageChangedListener;

    private Context context;
    private LayoutInflater inflater;
    protected View.OnClickListener clickListener;
    protected View.OnClickListener clickedListener;
    protected View.OnClickListener wifiSettingsListener;
    private LinearLayout indicatorContainer;
    /**
     * Raw list handed by reference to the adapter in init, so items added here show up in the
     * pager without any swap.
     */
    protected ArrayList introduceItems = new ArrayList<>();

    IntroduceAdapter adapter;

    public IntroduceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Inflation must come before the findViewById calls, and the dots must be wired before the
     * adapter is attached. An offscreen limit of 4 keeps all four default pages created while
     * swiping.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.introduce_layout, this);
        viewPager = (WrapContentHeightViewPager)findViewById(R.id.view_pager);
        indicatorContainer = (LinearLayout)findViewById(R.id.indicator_container);
        initIndicators();
        viewPager.setOffscreenPageLimit(4);
        adapter = new IntroduceAdapter(context, introduceItems);
        viewPager.setAdapter(adapter);
    }

    /**
     * Expects the container to hold at least one child, because the first dot is selected
     * unconditionally.
     */
    private void initIndicators() {
        int indicatorCount = indicatorContainer.getChildCount();
        indicators = new ImageView[indicatorCount];
        for(int i = 0; i < indicatorCount; ++i) {
            indicators[i] = (ImageView)indicatorContainer.getChildAt(i);
            indicators[i].setSelected(false);
        }
        indicators[0].setSelected(true);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicators(position);

                // Notify
                if(pageChangedListener != null) {
                    pageChangedListener.onPageChanged(position);
                }
            }
        });
    }

    /**
     * Ignores positions outside the dot range and repeats of the current page. For example, with
     * four dots, position 4 is dropped, and position 2 clears every dot before selecting the
     * third.
     */
    private void updateIndicators(int newPosition) {
        if(newPosition < 0 || newPosition > (indicators.length - 1) || newPosition == currentPage) {
            return;
        }

        currentPage = newPosition;
        for(ImageView indicator : indicators) {
            indicator.setSelected(false);
        }
        indicators[newPosition].setSelected(true);
    }

    /**
     * Adds the four default pages only while the list is empty, so repeated calls do not duplicate
     * them. The first description has its [ProductName] placeholder replaced by the application
     * name. updateItems only matters if the adapter is holding a different, empty list.
     */
    protected void populateItems() {
        if(introduceItems.size() == 0) {
            introduceItems.add(new IntroduceItem(getResources().getString(R.string.introduce_title_1), R.mipmap.introduce_page_1, getResources().getString(R.string.introduce_desc_1).replace("[ProductName]", MirrorApplication.getInstance().getAppName()), getResources().getColor(R.color.white), clickedListener));
            introduceItems.add(new IntroduceItem(getResources().getString(R.string.introduce_title_2), R.mipmap.introduce_page_2, getResources().getString(R.string.introduce_desc_2), getResources().getColor(R.color.white), wifiSettingsListener));
            introduceItems.add(new IntroduceItem(getResources().getString(R.string.introduce_title_3), R.mipmap.introduce_page_3, getResources().getString(R.string.introduce_desc_3), getResources().getColor(R.color.white), clickListener));
            introduceItems.add(new IntroduceItem(getResources().getString(R.string.introduce_title_4), R.mipmap.introduce_page_4, getResources().getString(R.string.introduce_desc_4), getResources().getColor(R.color.white), clickedListener));
        }

        if(adapter != null) {
            adapter.updateItems(introduceItems);
        }
    }

    /**
     * Sets up the Wi-Fi settings listener and refreshes the pages.
     */
    public void refresh () {
        // Update Wi-Fi listener
        wifiSettingsListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go directly to Wi-Fi settings
                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        };

        // The Wi-Fi listener has to exist before this call, because the second item copies the
        // field's value when it is created; if the items were already filled, the new listener is
        // not used.
        populateItems();
        adapter.notifyDataSetChanged();
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    public PageChangedListener getPageChangedListener() {
        return pageChangedListener;
    }

    public int getPageCount() {
        return introduceItems.size();
    }

    /**
     * Returns false on the last page without moving. This relies on currentPage, which changes
     * only when the pager reports a selection. For example, with four pages and currentPage 3 it
     * returns false; with currentPage 1 it animates to page 2.
     */
    public boolean nextPage() {
        int next = currentPage + 1;
        if (currentPage == viewPager.getAdapter().getCount() - 1) {
            return false;
        } else {
            viewPager.setCurrentItem(next, true);
            return true;
        }
    }

    /**
     * Measures every child with unlimited height, adds the top padding, and then fixes this view
     * to the tallest result. For example, children of 300 and 40 pixels with padding 10 give an
     * exact height of 310.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childHeight = child.getMeasuredHeight() + getPaddingTop();
            if (childHeight > maxHeight) maxHeight = childHeight;
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
    }

    public void setClick(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setClickedListener(View.OnClickListener listener) {
        clickedListener = listener;
    }

    /**
     * Out-of-range positions are ignored silently, and valid ones jump without animation.
     */
    public void setCurrentPage(int item) {
        if (item >= 0 && item < viewPager.getAdapter().getCount()) viewPager.setCurrentItem(item);
    }

    /**
     * Only this view's reference changes; the adapter keeps its own list unless updateItems later
     * adopts the new one.
     */
    public void setIntroduceItems(ArrayList<IntroduceItem> items) {
        introduceItems = items;
    }

    public void setPageChangedListener(PageChangedListener listener) {
        this.pageChangedListener = listener;
    }

    /**
     * Thresholds run from the highest index down, so each removal leaves the lower indices valid.
     * For example, newCount 2 removes index 3 (if present) and then index 2, and hides the fourth
     * and third dots.
     */
    public void setPageCount(int newCount) {
        pageCount = newCount;
        // Remove unnecessary views
        if(newCount < 4) {
            findViewById(R.id.indicator_4).setVisibility(GONE);
            if (introduceItems.size() >= 4) introduceItems.remove(3);
        }
        if(newCount < 3) {
            findViewById(R.id.indicator_3).setVisibility(GONE);
            introduceItems.remove(2);
        }
        if(newCount < 2) {
            findViewById(R.id.indicator_2).setVisibility(GONE);
            introduceItems.remove(1);
        }
        if(newCount < 1) {
            findViewById(R.id.indicator_1).setVisibility(GONE);
            introduceItems.remove(0);
        }
        adapter.notifyDataSetChanged();
    }

    public LinkClickedListener getLinkClickedListener() {
        return null;
    }

    /**
     * Fixed data for one page: title, image resource, description, description color and the
     * description's click listener.
     */
    public static class IntroduceItem {
        private int iconRes;
        private int color;
        private String title;
        private String description;
        private OnClickListener listener;

        public IntroduceItem(String title, int imageResource, String description, int color, View.OnClickListener listener) {
            this.title = title;
            this.iconRes = imageResource;
            this.description = description;
            this.color = color;
            this.listener = listener;
        }

        public int getColor() {
            return color;
        }

        public String getDescription() {
            return description;
        }

        public int getIconRes() {
            return iconRes;
        }

        public OnClickListener getListener() {
            return listener;
        }

        public String getTitle() {
            return title;
        }

    }

    /**
     * Builds page views on demand from items; each page view doubles as the key object the pager
     * hands back.
     */
    private class IntroduceAdapter extends PagerAdapter {

        private Context context;
        private LayoutInflater inflater;
        /**
         * Held by reference, so changes to the shared list are seen here; it is replaced only by
         * updateItems.
         */
        ArrayList items;
        /**
         * Overwritten on every instantiateItem call, so these refer to the most recently built
         * page only.
         */
        TextView titleView;
        ImageView iconView;
        TextView descriptionView;

        public IntroduceAdapter(Context context, ArrayList items) {
            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Adopts newItems only when the current list is empty, which prevents an already populated
         * pager from being swapped underneath.
         */
        public void updateItems(ArrayList newItems) {
            if(items != null && items.size() == 0) {
                items = newItems;
                notifyDataSetChanged();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and then added to the container by hand. The same view is
            // returned so that isViewFromObject and destroyItem can match it.
            View v = inflater.inflate(R.layout.introduce_page_layout, null);

            titleView = (TextView)v.findViewById(R.id.title);
            iconView = (ImageView)v.findViewById(R.id.icon);
            descriptionView = (TextView)v.findViewById(R.id.description);

            titleView.setText(((IntroduceItem)items.get(position)).getTitle());
            iconView.setImageResource(((IntroduceItem)items.get(position)).getIconRes());
            // The description text and the item's color go through UiUtil.setBraceColor rather
            // than a plain setText.
            UiUtil.setBraceColor(descriptionView, ((IntroduceItem)items.get(position)).getDescription(), ((IntroduceItem)items.get(position)).getColor());
            // Only the description is clickable; a null listener leaves it without a click action.
            descriptionView.setOnClickListener(((IntroduceItem)items.get(position)).getListener());

            container.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
