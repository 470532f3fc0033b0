/*
 * Custom LinearLayout that inflates an intro layout holding a ViewPager and a row for page dots.
 * It fills the pager with four fixed image-and-text pages and redraws the dots whenever a page is
 * selected. The view and its inner adapter hold the same introduceItems list, so the page count
 * and dot count come from one source. Its only constructor takes (Context, AttributeSet), the form
 * layout inflation calls, and all setup runs inside it.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtazo.swiftlink.mirror.R;

import java.util.ArrayList;

public class GalleryIntroduceView extends LinearLayout {
    private LinearLayout mLinearLayout;
    private ViewPager mViewPager;
    private Activity mContext;
    private LayoutInflater mInflater;
    private ImageView[] mIndicator;
    private final int OnePageItemCount = 8;

    private ArrayList<IntroduceInfo> introduceItems = new ArrayList<>();

    public GalleryIntroduceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The context is cast to Activity, so creating this view with a non-Activity context, such
        // as an application context, throws ClassCastException.
        this.mContext = (Activity) context;
        LayoutInflater.from(context).inflate(R.layout.gallery_view_introduce, this);

        mInflater = LayoutInflater.from(context);
        mLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_indicator);
        mViewPager = (ViewPager) findViewById(R.id.introduce_viewpager);

        mViewPager.setPageMargin(0);
        // Pages appear in the order they are added, so the content2 text is shown last, after
        // content4.
        introduceItems.add(new IntroduceInfo(2131689639, R.string.string_introduce_album_content1));
        introduceItems.add(new IntroduceInfo(2131689641, R.string.string_introduce_album_content3));
        introduceItems.add(new IntroduceInfo(2131689642, R.string.string_introduce_album_content4));
        introduceItems.add(new IntroduceInfo(2131689640, R.string.string_introduce_album_content2));

        // The adapter gets this same list, not a copy; its getCount reads the list's size.
        IntroducePagerAdapter pagerAdapter = new IntroducePagerAdapter(this.mContext, introduceItems);

        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions outside the list are ignored instead of redrawing the dots.
                if (position < 0 || position >= introduceItems.size())
                    return;
                initIndicator(position);
            }
        });

        // Draws the first dot as selected before any page change fires.
        initIndicator(0);
    }

    /**
     * Holds one page's image and text ids. The adapter reads the fields directly when it builds a
     * page, so a setter call only affects pages instantiated after it.
     */
    public class IntroduceInfo {
        private int imageResId;
        private int commentResId;

        public IntroduceInfo(int imageResId, int commentResId) {
            this.imageResId = imageResId;
            this.commentResId = commentResId;
        }

        public int getCommentResId() {
            return commentResId;
        }

        public int getImageResId() {
            return imageResId;
        }

        public void setCommentResId(int commentResId) {
            this.commentResId = commentResId;
        }

        public void setImageResId(int imageResId) {
            this.imageResId = imageResId;
        }
    }

    /**
     * Builds pages on demand in instantiateItem and discards them in destroyItem. The page View
     * itself is the key object, so isViewFromObject is an identity check.
     */
    private class IntroducePagerAdapter extends PagerAdapter {

        private LayoutInflater mInflater;
        private Activity mContext;

        ArrayList<IntroduceInfo> introduceItems = new ArrayList<>();

        public IntroducePagerAdapter(Activity context, ArrayList<IntroduceInfo> introduceItems) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.introduceItems = introduceItems;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return introduceItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with a null root, so the layout root's layout_* attributes are not applied
            // and the page is not yet attached. addView below attaches it, and destroyItem removes
            // the same view.
            View itemView = mInflater.inflate(R.layout.pager_introduce, null);
            ImageView imageview = (ImageView) itemView.findViewById(R.id.introduce_imageview);
            TextView textView = (TextView) itemView.findViewById(R.id.introduce_textView);

            imageview.setImageResource(introduceItems.get(position).imageResId);
            textView.setText(introduceItems.get(position).commentResId);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Rebuilds every dot on each call rather than updating one. For example, with four items and
     * curPosition 2, the row is cleared and four new ImageViews are added, with index 2 using the
     * selected drawable and 0, 1 and 3 the unselected one.
     */
    private void initIndicator(int curPosition) {
        int totalCount = introduceItems.size();
        // With zero or one item no dots are drawn, and any existing row is left as it is.
        if (totalCount <= 1) {
            return;
        }
        mIndicator = new ImageView[totalCount];
        mLinearLayout.removeAllViewsInLayout();

        for (int i = 0; i < mIndicator.length; i++) {
            // Sizes are raw pixels: 50 by 10, with 8 px on each side, so the dots look smaller on
            // denser screens.
            LayoutParams params = new LayoutParams(50, 10);
            params.setMargins(8, 0, 8, 0);
            ImageView icon = new ImageView(mContext);
            mIndicator[i] = icon;
            if (i == curPosition) {
                mIndicator[i].setBackgroundResource(R.drawable.albumindicator_selected);
            } else {
                mIndicator[i].setBackgroundResource(R.drawable.albumindicator_unselected);
            }
            mLinearLayout.addView(mIndicator[i], params);
        }

    }
}
