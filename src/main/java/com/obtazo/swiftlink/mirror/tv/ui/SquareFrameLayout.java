/*
 * Lays out its children in a square whose side equals the height resolved from the parent's height
 * spec.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {
	public SquareFrameLayout (Context context) {
		super(context);
	}

	public SquareFrameLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareFrameLayout (Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		// Width 300 and height 200, both exact, give 200 by 200; an unspecified height resolves to
		// 0.
		int newSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		super.onMeasure(newSpec, newSpec);
	}
}
