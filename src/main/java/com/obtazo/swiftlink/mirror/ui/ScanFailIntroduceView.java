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

/**
 * Image pager with a dot indicator; nothing is inflated until setupIntro runs.
 */
public class ScanFailIntroduceView extends LinearLayout {
    private LinearLayout dotContainer;
    private ViewPager pager;
    private ImageView[] dots;
    private int currentIndex;

    private ArrayList items = new ArrayList();
    private LayoutInflater inflater;
    private Activity activity;
    private WeakReference contextRef;

    public ScanFailIntroduceView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        // Held weakly so setupIntro quietly does nothing once the context is collected. It must be
        // an Activity, because setupIntro casts it.
        contextRef = new WeakReference(context);
    }

    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    private void initDots() {
        int i = dotContainer.getChildCount();
        dots = new ImageView[i];
        for (int j = 0; j < i; j++) {
            dots[j] = (ImageView) dotContainer.getChildAt(j);
            dots[j].setSelected(false);
        }

        // The inflated layout must hold at least one dot, or this index fails. The first dot
        // starts selected.
        dots[0].setSelected(true);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float f, int j) {

            }

            @Override
            public void onPageSelected(int i) {
                ScanFailIntroduceView.this.updateDots(i);
            }
        });
    }

    private void updateDots(int i) {
        // Pager positions run far past the dot count, so they wrap: with 3 dots, page 7 maps to
        // dot 1.
        int j = i % dots.length;
        if (j >= 0 && j <= dots.length - 1) {
            int k = currentIndex;
            if (j != k) {
                currentIndex = j;

                ImageView aimageview[] = dots;
                int l = aimageview.length;
                for (int i1 = 0; i1 < l; i1++) {
                    aimageview[i1].setSelected(false);
                }
                dots[j].setSelected(true);
            }
        }
    }

    static void onPageChanged(ScanFailIntroduceView scanfailintroduceview, int i) {
        scanfailintroduceview.updateDots(i);
        return;
    }

    public void setupIntro(boolean flag) {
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

        // flag keeps only the first image, hides the dots and consumes touches so the pager cannot
        // be swiped.
        if (flag) {
            // Index 2 is removed before 1 so the second removal still hits the intended item.
            items.remove(2);
            items.remove(1);
            dotContainer.setVisibility(View.GONE);
            pager.setOnTouchListener((view1, motionevent) -> consumeTouch(view1, motionevent));
        }

        ScanFailIntroduceView.IntroAdapter introadapter = new ScanFailIntroduceView.IntroAdapter(activity, items);
        introadapter.notifyDataSetChanged();
        pager.setAdapter(introadapter);
    }

    private class IntroAdapter extends PagerAdapter {
        ArrayList items;
        private Activity activity;
        private LayoutInflater inflater;

        public IntroAdapter(Activity activity1, ArrayList arraylist) {
            activity = activity1;
            inflater = (LayoutInflater) activity1.getSystemService("layout_inflater");
            items = arraylist;
        }

        @Override
        public void destroyItem(ViewGroup viewgroup, int i, Object obj) {
            viewgroup.removeView((View) obj);
        }

        @Override
        public int getCount() {

            // Integer.MAX_VALUE pages make the pager look endless. Paging starts at 0, so it only
            // scrolls forward.
            return 0x7fffffff;
        }

        @Override
        public Object instantiateItem(ViewGroup viewgroup, int i) {
            // Wraps the position onto the items: with 3 items, position 4 shows item 1.
            int j = i % items.size();
            View view = inflater.inflate(R.layout.add_device_fail_item, null);
            ((ImageView) view.findViewById(R.id.imgv_bg)).setImageResource(((ScanFailIntroduceView.IntroItem) items.get(j)).getImageRes());
            viewgroup.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }

    public class IntroItem {
        private int imageRes;

        public IntroItem(int i) {
            imageRes = i;
        }

        public int getImageRes() {
            return imageRes;
        }
    }

}
