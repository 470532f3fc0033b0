/*
 * Focusable, clickable frame that inflates a layout with an indicator image and a title. It fills
 * them from optional XML attributes and uses a selector drawable as background. A click only moves
 * focus here, and the selected state is passed only to the indicator and the title.
 */
package com.obtazo.swiftlink.mirror.tv.ui;


import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;

public class MainLeftItem extends FrameLayout {
    private ImageView mIndicator;
    private TextView mTitle;

    public MainLeftItem(Context context) {
        this(context, null);
    }

    public MainLeftItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainLeftItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating with this as parent attaches the layout as children, so the findViewById calls
        // that follow can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_main_left_item, this);
        mIndicator = findViewById(R.id.indicator);
        mTitle = findViewById(R.id.title);
        try {
            if (attrs != null) {
                TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MainLeftItem);

                // An absent attribute leaves the inflated layout's default.
                Drawable indicatorSrc = typedArray.getDrawable(R.styleable.MainLeftItem_mli_indicator);
                String title = typedArray.getString(R.styleable.MainLeftItem_mli_title);
                if (indicatorSrc != null) {
                    mIndicator.setImageDrawable(indicatorSrc);
                }
                if (!TextUtils.isEmpty(title)) {
                    mTitle.setText(title);
                }
                typedArray.recycle();
            }

            // This and the focus and click flags run only if attribute reading did not throw
            // first.
            setBackgroundResource(R.drawable.main_left_item_selector);
            setFocusable(true);
            setClickable(true);
            setFocusableInTouchMode(true);
        }catch (Exception e){
            // A failure is printed and construction goes on, leaving any setup steps after the
            // failure undone.
            e.printStackTrace();
        }
    }

    @Override
    public boolean performClick() {
        requestFocus();
        return true;
    }

    @Override
    public void setSelected(boolean selected) {
        mIndicator.setSelected(selected);
        mTitle.setSelected(selected);
    }
}
