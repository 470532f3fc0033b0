/*
 * Image view that makes itself square from its height: a default measure from the specs is done
 * first, then the measured height is passed as an exact size for both dimensions.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * <p>一个宽度等于ImageView高度的ImageView </p>
 */

public class HeightSquareImageView extends AppCompatImageView {

    public HeightSquareImageView(Context context) {
        super(context);
    }

    public HeightSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeightSquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //Set a square layout.
        setMeasuredDimension( getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        //Set the image views size to a square
        int squareImageViewSize = getMeasuredHeight();

        // With a minimum of 0, an UNSPECIFIED height measures as 0 and gives a 0x0 view; an exact
        // height of 120 gives 120x120 whatever the width.
        int newMeasureSpec = MeasureSpec.makeMeasureSpec(squareImageViewSize, MeasureSpec.EXACTLY);
        super.onMeasure(newMeasureSpec,newMeasureSpec);
    }
}
