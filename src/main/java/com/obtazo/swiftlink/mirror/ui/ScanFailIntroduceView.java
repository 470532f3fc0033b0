/*
 * A layout that, once setupIntro is called, inflates a pager with a row of indicator dots and
 * fills it with three images. The pager seems endless: the adapter reports a huge count and maps
 * each position back with a modulo. Page changes move the selected dot the same way. The
 * constructor only keeps the context weakly, so nothing is inflated until setupIntro runs.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtazo.swiftlink.mirror.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ScanFailIntroduceView extends LinearLayout {
    private LinearLayout dotContainer;
    private ViewPager pager;
    private ImageView[] dots;
    private int currentIndex;

    /**
     * The same list instance is handed to the adapter, so its contents set the page images.
     */
    private ArrayList items = new ArrayList();
    private LayoutInflater inflater;
    private Activity activity;
    private WeakReference contextRef;

    public ScanFailIntroduceView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        contextRef = new WeakReference(context);
    }

    /**
     * Returns true for every event, so the pager never receives touches and cannot be swiped.
     */
    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * The dots are the existing children of the dot container from the layout; selecting index 0
     * requires it to have at least one child.
     */
    private void initDots() {
        int dotCount = dotContainer.getChildCount();
        dots = new ImageView[dotCount];
        for (int i = 0; i < dotCount; i++) {
            dots[i] = (ImageView) dotContainer.getChildAt(i);
            dots[i].setSelected(false);
        }

        dots[0].setSelected(true);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ScanFailIntroduceView.this.updateDots(position);
            }
        });
    }

    /**
     * Maps a pager position onto a dot by modulo; e.g. 3 dots and position 7 select dot 1.
     * currentIndex starts at 0, which matches the initial dots[0] selection.
     */
    private void updateDots(int position) {
        int dotIndex = position % dots.length;
        if (dotIndex >= 0 && dotIndex <= dots.length - 1) {
            if (dotIndex != currentIndex) {
                currentIndex = dotIndex;

                for (int i = 0; i < dots.length; i++) {
                    dots[i].setSelected(false);
                }
                dots[dotIndex].setSelected(true);
            }
        }
    }

    static void onPageChanged(ScanFailIntroduceView introView, int position) {
        introView.updateDots(position);
        return;
    }

    /**
     * The stored context must be an Activity, because it is cast to one and passed to the adapter.
     */
    public void setupIntro(boolean singleImageOnly) {
        Context context = (Context) contextRef.get();
        if (context == null)
            return;

        activity = (Activity) context;

        inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.scan_fail_introduce_view, this);

        dotContainer = (LinearLayout) findViewById(R.id.linearlayout_flow);

        pager = (ViewPager) findViewById(R.id.flow_pager);
        pager.setPageMargin(0);
        pager.setBackground(getResources().getDrawable(R.drawable.guide_bg));

        initDots();

        items.add(new IntroItem(R.drawable.add_device_fail));
        items.add(new IntroItem(R.drawable.messagewifi));
        items.add(new IntroItem(R.drawable.add_fail));

        // singleImageOnly keeps only the first image, hides the dots and consumes touches so the pager cannot
        // be swiped.
        if (singleImageOnly) {
            // The higher index is removed first so that the removal of index 1 is not shifted.
            items.remove(2);
            items.remove(1);
            dotContainer.setVisibility(View.GONE);
            pager.setOnTouchListener((touchedView, event) -> consumeTouch(touchedView, event));
        }

        ScanFailIntroduceView.IntroAdapter adapter = new ScanFailIntroduceView.IntroAdapter(activity, items);
        adapter.notifyDataSetChanged();
        pager.setAdapter(adapter);
    }

    private class IntroAdapter extends PagerAdapter {
        ArrayList items;
        private Activity activity;
        private LayoutInflater inflater;

        public IntroAdapter(Activity activity, ArrayList items) {
            this.activity = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {

            // A very large count makes the pager seem endless; it starts at position 0, so it only
            // runs forward.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // E.g. 3 items and position 4 give item 1; with a single item every page shows item 0.
            int itemIndex = position % items.size();
            // Inflated without a parent and then added to the container, which destroyItem later
            // removes it from.
            View view = inflater.inflate(R.layout.add_device_fail_item, null);
            ((ImageView) view.findViewById(R.id.imgv_bg)).setImageResource(((ScanFailIntroduceView.IntroItem) items.get(itemIndex)).getImageRes());
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Holds one drawable resource id for a pager page.
     */
    public class IntroItem {
        private int imageRes;

        public IntroItem(int imageRes) {
            this.imageRes = imageRes;
        }

        public int getImageRes() {
            return imageRes;
        }
    }

}
