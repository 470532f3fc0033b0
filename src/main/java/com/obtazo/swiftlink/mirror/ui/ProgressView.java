/*
 * A flat progress bar: the whole view is filled grey, then a purple rect from the left edge covers
 * percent of the width, with percent on a 0-100 scale.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {
    private float percent = 0;
    private Paint backgroundPaint;
    private Paint progressPaint;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.rgb(216, 218, 223));

        progressPaint = new Paint();
        progressPaint.setColor(Color.rgb(104, 13, 252));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        // E.g. width 300 and percent 40 give a fill 120px wide.
        canvas.drawRect(0, 0, getWidth() * percent / 100, getHeight(), progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    public void setPercent(float percent) {
        this.percent = percent;

        // postInvalidate lets callers update progress from a non-UI thread.
        postInvalidate();
    }
}
