/*
 * Builds a selectable row view by inflating item_option into itself and marking selection with a
 * bold title and a visible indicator. All three constructors funnel into init, so views made from
 * code or from XML get the same selector background, focus and click handling.
 */
package com.obtazo.swiftlink.mirror.tv.ui;


import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.tv.R;

public class OptionItem extends FrameLayout {

    private TextView mTitle;
    private View mIndicator;

    public OptionItem (Context context) {
        this(context, null);
    }

    public OptionItem (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OptionItem (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init (Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.item_option, this);
        mIndicator = findViewById(R.id.indicator);
        mTitle = (TextView) findViewById(R.id.title);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.OptionItem);
            // Index 0 is the first attribute of the OptionItem styleable; a missing or empty value
            // keeps the layout's default title.
            String title = ta.getString(0);
            if (!TextUtils.isEmpty(title)) {
                mTitle.setText(title);
            }
            ta.recycle();
        }
        setBackgroundResource(R.drawable.frame_selector);
        setFocusable(true);
        setClickable(true);
    }

    @Override public void setSelected (boolean selected) {
        super.setSelected(selected);
        mTitle.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // INVISIBLE rather than GONE keeps the indicator's space, so the title does not move when
        // selection changes.
        mIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
