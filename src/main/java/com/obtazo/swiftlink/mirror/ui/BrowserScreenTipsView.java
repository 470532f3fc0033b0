/*
 * Shows a swipeable set of tip pages with a row of indicator dots, taken from an inflated layout
 * whose pager and dot row are found by id. The pages live in one list that the inner adapter
 * shares, so buildPages and setPageCount change what the pager shows once they notify it. A page
 * selection goes from the pager's listener into updateDots, which keeps currentPage and the
 * selected dot in step, and then to an optional PageChangedListener. Set the clickable span before
 * buildPages, and call setPageCount only after buildPages, because trimming removes pages by
 * index.
 */
package com.obtazo.swiftlink.mirror.ui;

import app.util.UiUtil;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtazo.swiftlink.mirror.tv.R;

import java.util.ArrayList;
import com.obtazo.reward.viewcontrols.WrapContentHeightViewPager;

/**
 * 对于ViewPager在父控件中显示不全  支持属性"wrap_content"
 */
public class BrowserScreenTipsView extends LinearLayout {

    private Context context;
    private LayoutInflater inflater;
    private WrapContentHeightViewPager viewPager;
    private LinearLayout dotsLayout;
    private ImageView[] dots;
    /**
     * This raw list is shared by reference with the adapter and holds only PageItem objects.
     */
    private ArrayList  pages = new ArrayList();
    PageAdapter adapter ;

    /**
     * Index of the selected page as last recorded by updateDots. It starts at 0 to match the first
     * dot, which setupDots selects.
     */
    private int currentPage = 0;

    private int pageCount = 0;

    private PageChangedListener pageChangedListener;
    private LinkClickedListener linkClickedListener;
    /**
     * Span for the second tip page. It is read only when buildPages runs, so a later
     * setClickableSpan does not change pages already built.
     */
    private ClickableSpan clickableSpan;

    public BrowserScreenTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    /**
     * viewPager must be found before setupDots, because setupDots registers the page listener on
     * it. The adapter starts out over the still-empty pages list.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.browser_screen_tips, this);
        viewPager = (WrapContentHeightViewPager) findViewById(R.id.vpagertext);
        dotsLayout = (LinearLayout) findViewById(R.id.dot_layout);
        setupDots();
        viewPager.setOffscreenPageLimit(3);
        adapter = new PageAdapter(this.context, pages);
        viewPager.setAdapter(adapter);

    }

    /**
     * Builds the dots array from whatever children the dot row has in the layout. Selecting
     * dots[0] needs at least one child, or it throws.
     */
    private void setupDots() {
        int childCount = dotsLayout.getChildCount();
        dots = new ImageView[childCount];
        for (int i = 0; i < childCount; i++) {
            dots[i] = (ImageView) dotsLayout.getChildAt(i);
            dots[i].setSelected(false);
        }
        dots[0].setSelected(true);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateDots(position);
                if (pageChangedListener != null) {
                    pageChangedListener.onPageChanged(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Ignores positions out of range and the page that is already current. Otherwise it clears
     * every dot and selects the one at position; for example, moving from 0 to 2 leaves only the
     * third dot selected.
     */
    private void updateDots(int position) {
        if (position < 0 || position > dots.length - 1 || position == currentPage) {
            return;
        }
        currentPage = position;
        for (ImageView dot : dots) {
            dot.setSelected(false);
        }
        dots[position].setSelected(true);
    }

    /**
     * Appends three pages on each call. The first page's link opens the system Wi-Fi settings, the
     * second uses the span set through setClickableSpan, and the third forwards taps to whatever
     * LinkClickedListener is set at tap time.
     */
    public void buildPages(){
        ClickableLinkSpan downloadLinkSpan = new ClickableLinkSpan(new ClickableLinkSpan.OnLinkClickListener() {
            @Override
            public void onLinkClick() {
                if (linkClickedListener != null) {
                    linkClickedListener.onLinkClicked();
                }
            }
        });
        ClickableLinkSpan wifiSettingsSpan = new ClickableLinkSpan(new ClickableLinkSpan.OnLinkClickListener() {
            @Override
            public void onLinkClick() {
                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        PageItem itemPage1 = new PageItem(getResources().getString(R.string.fiesta_browser_screen_tip1),
                R.drawable.fb_screen_wifi, getResources().getString(R.string.fiesta_browser_screen_connect_to_wifi),
                getResources().getColor(R.color.app_color), wifiSettingsSpan);
        pages.add(itemPage1);
        PageItem itemPage2 = new PageItem(getResources().getString(R.string.fiesta_browser_screen_tip2),
              R.drawable.fb_screen_xiazai_test, getResources().getString(R.string.fiesta_browser_screen_download_app_tip),
                getResources().getColor(R.color.app_color), getClickableSpan());
        pages.add(itemPage2);
        PageItem itemPage3 = new PageItem(getResources().getString(R.string.fiesta_browser_screen_tip3),
                R.drawable.fb_screen_qr, getResources().getString(R.string.fiesta_browser_screen_down_app),
                getResources().getColor(R.color.app_color),downloadLinkSpan);
        pages.add(itemPage3);

        adapter.notifyDataSetChanged();
    }

    public ClickableSpan getClickableSpan() {
        return clickableSpan;
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    public LinkClickedListener getLinkClickedListener() {
        return linkClickedListener;
    }

    public PageChangedListener getPageChangedListener() {
        return pageChangedListener;
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Relies on currentPage, which changes only through onPageSelected. It returns false on the
     * last page; for example, with three pages and currentPage 2 it does not move.
     */
    public boolean moveToNextPage() {
        if (currentPage == viewPager.getAdapter().getCount() - 1) {
            return false;
        }
        viewPager.setCurrentItem(currentPage + 1, true);
        return true;
    }

    /**
     * Measures each child with unbounded height, then fixes this view's height to the tallest
     * child plus the top padding. With children of 200 and 300 px and 10 px of top padding, the
     * height becomes exactly 310.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int height = 0;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childHeight = child.getMeasuredHeight() + getPaddingTop();

            if (childHeight > height) {
                height = childHeight;
            }
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setClickableSpan(ClickableSpan clickableSpan) {
        this.clickableSpan = clickableSpan;
    }

    /**
     * Ignores any position outside 0 to count minus 1 without an error. The dots catch up later
     * through the page listener.
     */
    public void setCurrentPage(int position) {
        if (position < 0) {
            return;
        }
        if (position >= viewPager.getAdapter().getCount()) {
            return;
        }
        viewPager.setCurrentItem(position);
    }

    public void setLinkClickedListener(LinkClickedListener listener) {
        linkClickedListener = listener;
    }

    public void setPageChangedListener(PageChangedListener listener) {
        pageChangedListener = listener;
    }

    /**
     * Removes pages from the end, highest index first, so the lower indices stay valid. With three
     * built pages and a count of 1, pages 2 and 1 and the third and second dots go, leaving the
     * first page. The pages must already exist, so call this after buildPages, or remove throws
     * IndexOutOfBoundsException.
     */
    public void setPageCount(int count) {
        pageCount = count;
        if (pageCount < 3) {
            findViewById(R.id.dot3).setVisibility(GONE);
            pages.remove(2);
        }
        if (pageCount < 2) {
            findViewById(R.id.dot2).setVisibility(GONE);
            pages.remove(1);
        }
        if (pageCount < 1) {
            findViewById(R.id.dot1).setVisibility(GONE);
            pages.remove(0);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the same list object as pages, so additions and removals there appear after
     * notifyDataSetChanged.
     */
    private class PageAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;
        ArrayList items;
        TextView titleView ;
        ImageView iconView ;
        TextView descView ;
        public PageAdapter(Context aContext, ArrayList aItems) {

            this.context = aContext;
            this.items = aItems;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Removes the page view that instantiateItem returned as the key object.
         */
        @Override
        public void destroyItem(ViewGroup group, int position, Object object) {
            group.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Inflates a new page view for each position and adds it to the pager. The view itself is
         * returned as the key object, which isViewFromObject compares by identity. The title, icon
         * and description fields are overwritten on every call and hold only the last page
         * inflated.
         */
        @Override
        public Object instantiateItem(ViewGroup group, int position) {
            View pageLayout = inflater.inflate(R.layout.browser_screen_tips_page, null);
            titleView =  pageLayout.findViewById(R.id.titleTextView);
            iconView = pageLayout.findViewById(R.id.operate_image_view);
            descView =  pageLayout.findViewById(R.id.descTextView);
            titleView.setText(((PageItem) items.get(position)).getTitle());
            iconView.setImageResource(((PageItem) items.get(position)).getIconRes());
            UiUtil.setClickableSpan(descView, ((PageItem) items.get(position)).getDescription(), ((PageItem) items.get(position)).getColor(), ((PageItem) items.get(position)).getSpan());
            group.addView(pageLayout);
            return pageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

    }

    /**
     * Data for one tip page: title, icon drawable id, description text, link color and the span
     * that UiUtil.setClickableSpan applies. It has no setters.
     */
    public static class PageItem {

        private String title;
        private int iconRes;
        private String description;
        private int color;
        private ClickableSpan span ;
        public PageItem(String title, int iconRes, String description, int color, ClickableSpan span){
            this.title = title;
            this.iconRes = iconRes;
            this.description = description;
            this.color = color;
            this.span = span;
        }
        public ClickableSpan getSpan() {
            return span;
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

        public String getTitle() {
            return title;
        }
    }

    /**
     * Called with the newly selected page index after the dots are updated.
     */
    public interface PageChangedListener {
        public void onPageChanged(int position);
    }

    /**
     * Called when the third page's link is tapped. The listener is read at tap time, so it may be
     * set after buildPages.
     */
    public interface LinkClickedListener {
        public void onLinkClicked();
    }
}
