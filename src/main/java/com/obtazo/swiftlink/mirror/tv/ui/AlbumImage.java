/*
 * Image view whose height is forced to two thirds of the width given by its width spec, giving a
 * 3:2 landscape box.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AlbumImage extends AppCompatImageView {
    public AlbumImage(Context context) {
        super(context);
    }

    public AlbumImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Divides by 3 before multiplying, so a width of 400 gives 133*2 = 266 and a width of 100
        // gives 66; EXACTLY overrides whatever height the parent offered.
        heightMeasureSpec= MeasureSpec.makeMeasureSpec(widthSize/3*2, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
