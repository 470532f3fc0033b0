/*
 * Shows a swipeable series of feature introduction pages with a row of indicator dots that follows
 * the current page. init inflates the layout, takes the dots from the indicator container's
 * existing children and attaches an IntroducePagerAdapter to the ViewPager. The adapter reports a
 * huge page count and maps each position onto the items list by modulo, which lets the pages
 * appear to repeat. The page change listener applies the same modulo to choose which dot is lit.
 * The view must be created with an Activity context, because init casts the context to Activity.
 */
package com.obtazo.swiftlink.mirror.ui;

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

public class FunctionIntroduceView extends LinearLayout {
    private Activity mContext;
    private ViewPager mViewPager;
    private LinearLayout mLinearLayout;
    /**
     * Filled with one entry per child of the indicator container, in child order. Every child is
     * expected to be an ImageView.
     */
    private ImageView[] imageViews;
    private LayoutInflater mInflater;
    /**
     * The index of the lit dot. It starts at 0, matching the dot that introduceBarInit selects
     * first.
     */
    private int mCurrentIndex;

    public FunctionIntroduceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * This list is initialised before the constructor body runs, so it exists when init passes it
     * to the adapter. The adapter keeps the same list object, not a copy.
     */
    private ArrayList<IntroduceInfo> introduceItems = new ArrayList<>();

    /**
     * The layout is inflated first so that the findViewById calls resolve. The dots are set up
     * before the adapter is attached.
     */
    private void init(Context context, AttributeSet attrs) {
        mContext = (Activity) context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.view_function_introduce, this);

        mLinearLayout = (LinearLayout) findViewById(R.id.indicator_points);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setPageMargin(0);


        introduceBarInit();

        IntroducePagerAdapter adapter = new IntroducePagerAdapter(mContext, introduceItems);
        mViewPager.setAdapter(adapter);

    }

    private void introduceBarInit() {

        // The dots are not created in code; their number is the child count of the indicator
        // container in the layout.
        int length = mLinearLayout.getChildCount();
        imageViews = new ImageView[length];

        for (int i = 0; i < length; i++) {
            imageViews[i] = (ImageView) mLinearLayout.getChildAt(i);
            imageViews[i].setSelected(false); // 默认都是没选中状态

        }
        // 第一个选中
        imageViews[0].setSelected(true);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                selectCurrentPos(pos);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void selectCurrentPos(int pos) {
        // The modulo wraps the endlessly growing page position onto the dots. For example, with 3
        // dots, page 7 gives 7 % 3 = 1, so the second dot lights up.
        int newPosition = pos % imageViews.length;

        // 无效的position, 不做任何处理
        if (newPosition < 0 || newPosition > imageViews.length - 1) {
            return;
        }

        // Re-selecting the dot that is already lit is skipped, which avoids an extra pass over all
        // the dots.
        if (newPosition == mCurrentIndex) {
            return;
        }
        mCurrentIndex = newPosition;
        for (ImageView iv : imageViews) {
            iv.setSelected(false);
        }
        // 当前圆点亮
        imageViews[newPosition].setSelected(true);
    }

    private class IntroducePagerAdapter extends PagerAdapter {
        ArrayList<IntroduceInfo> introduceItems;
        private LayoutInflater mInflater;
        private Activity mContext;

        public IntroducePagerAdapter(Activity activity, ArrayList<IntroduceInfo> introduceItems) {
            mContext = activity;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.introduceItems = introduceItems;
        }


        @Override
        public int getCount() {
            // With Integer.MAX_VALUE pages, the user can keep swiping in practice without reaching
            // an end. An empty list gives 0 pages, so instantiateItem is never asked for a page
            // and never takes a modulo by zero.
            return introduceItems.isEmpty() ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned from instantiateItem is the page view itself, so identity is the
            // right comparison.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For example, with 3 items, position 5 becomes 5 % 3 = 2, the third item.
            position = position % introduceItems.size();

            // The item is inflated without a parent and then added to the container by hand, which
            // is what destroyItem reverses.
            View item = mInflater.inflate(R.layout.adapter_introduce_item, null);
            ImageView imageView = (ImageView) item.findViewById(R.id.imgIntroduce);
            TextView txtIntroduce1 = (TextView) item.findViewById(R.id.txtIntroduce1);
            TextView txtIntroduce2 = (TextView) item.findViewById(R.id.txtIntroduce2);
            imageView.setImageResource(introduceItems.get(position).getImageResId());
            txtIntroduce1.setText(introduceItems.get(position).getComment1ResId());
            txtIntroduce2.setText(introduceItems.get(position).getComment2ResId());

            container.addView(item);
            return item;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // This removes the same view that instantiateItem added and returned as the page key.
            container.removeView((View) object);
        }
    }


    /**
     * Holds the resource IDs for one introduction page. Because it is a non-static inner class,
     * creating one requires an instance of FunctionIntroduceView. The adapter reads the image ID
     * and the two text IDs, but not buttonResId.
     */
    public class IntroduceInfo {
        private int imageResId;
        private int comment1ResId;
        private int comment2ResId;
        private int buttonResId;

        public IntroduceInfo(int imageResId, int comment1ResId, int comment2ResId, int buttonResId) {
            this.imageResId = imageResId;
            this.comment1ResId = comment1ResId;
            this.comment2ResId = comment2ResId;
            this.buttonResId = buttonResId;
        }

        public int getImageResId() {
            return imageResId;
        }

        public void setImageResId(int imageResId) {
            this.imageResId = imageResId;
        }

        public int getComment1ResId() {
            return comment1ResId;
        }

        public void setComment1ResId(int comment1ResId) {
            this.comment1ResId = comment1ResId;
        }

        public int getComment2ResId() {
            return comment2ResId;
        }

        public void setComment2ResId(int comment2ResId) {
            this.comment2ResId = comment2ResId;
        }

        public int getButtonResId() {
            return buttonResId;
        }

        public void setButtonResId(int buttonResId) {
            this.buttonResId = buttonResId;
        }
    }

}
