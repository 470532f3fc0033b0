/*
 * Sizes an image view as a square from its width spec, or from the smaller of width and height
 * when the height is bounded.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class WidthSquareImageView extends AppCompatImageView {
	public WidthSquareImageView (Context context) {
		super(context);
	}

	public WidthSquareImageView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WidthSquareImageView (Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		// Width 300 with height at most 200 gives 200 by 200; with an unspecified height it gives
		// 300 by 300.
		final int minSize = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? MeasureSpec.getSize(widthMeasureSpec)
				: Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		int newSpec = MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY);
		super.onMeasure(newSpec, newSpec);
	}
}
