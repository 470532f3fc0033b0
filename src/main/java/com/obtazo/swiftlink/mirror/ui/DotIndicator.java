/*
 * Draws a horizontal row of filled circles with one of them highlighted. Init sizes the circles
 * from XML attributes or from density-scaled defaults. Setters that change geometry (radius, gap,
 * count) request a new layout, while the colour and highlight setters only post a redraw, because
 * onMeasure derives the size purely from count, radius and gap. onDraw places each circle on the
 * same grid that onMeasure assumed, so the two formulas must be changed together.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.util.CommonUtil;

/***
 * 点显示指示器，可以指示固定数量的点其中一个高亮。
 * 点数及当前高亮点通过 dotNumber 和dotIndex属性设置。
 * 其他属性：
 * normalColor — 未选中点颜色
 * selectedColor — 选中点颜色
 * mRadius —  点的半径
 * interval — 点的间隔
 */
public class DotIndicator extends View {

    private static final int DEFAULT_NORMAL_COLOR = Color.parseColor("#8F8F9D");
    private static final int DEFAULT_SELECTED_COLOR = Color.WHITE;
    /**
     * These defaults are in dp and are converted to pixels through CommonUtil.dip2px in init,
     * while getDimension already returns pixels for values set in XML.
     */
    private static final int DEFAULT_RADIUS = 4; // dp
    private static final int DEFAULT_INTERVAL = 8; // dp

    private Paint mNormalPaint;
    private Paint mSelectedPaint;
    /**
     * Starts at 0, so the view measures to zero width and draws nothing until setDotNumber is
     * called.
     */
    private int mDotNumber;//点的数量
    /**
     * Not range-checked: an index outside 0..mDotNumber-1 leaves every dot in the normal colour.
     */
    private int mDotIndex;//当前高亮点位置
    private float mRadius;// 小圆点半径
    private float mInterval;//小圆点间距

    public DotIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DotIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int normalColor = DEFAULT_NORMAL_COLOR;
        int selectedColor = DEFAULT_SELECTED_COLOR;
        float radius;
        float interval;
        // When built from code there are no attributes, so both colours and both sizes fall back
        // to the defaults.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DotIndicator);
            normalColor = typedArray.getColor(R.styleable.DotIndicator_normal_color, DEFAULT_NORMAL_COLOR);
            selectedColor = typedArray.getColor(R.styleable.DotIndicator_selected_color, DEFAULT_SELECTED_COLOR);
            radius = typedArray.getDimension(R.styleable.DotIndicator_radius, CommonUtil.dip2px(context, (float) DEFAULT_RADIUS));
            interval = typedArray.getDimension(R.styleable.DotIndicator_interval, CommonUtil.dip2px(context, (float) DEFAULT_INTERVAL));
            // Recycled only after all four values are read, since the TypedArray cannot be used
            // afterwards.
            typedArray.recycle();
        } else {
            radius = CommonUtil.dip2px(context, (float) DEFAULT_RADIUS);
            interval = CommonUtil.dip2px(context, (float) DEFAULT_INTERVAL);
        }
        mRadius = radius;
        mInterval = interval;
        mNormalPaint = new Paint();
        mNormalPaint.setColor(normalColor);
        mNormalPaint.setAntiAlias(true);
        mSelectedPaint = new Paint();
        mSelectedPaint.setColor(selectedColor);
        mSelectedPaint.setAntiAlias(true);
    }

    public void setNormalColor(int normalColor) {
        mNormalPaint.setColor(normalColor);
        postInvalidate();
    }

    public void setSelectedColor(int selectedColor) {
        mSelectedPaint.setColor(selectedColor);
        postInvalidate();
    }

    public void setRadius(float radius) {
        mRadius = radius;
        // Skips requestLayout while a layout pass is running; the next measure still picks up the
        // new radius.
        if (!isInLayout())
            requestLayout();
    }

    public void setInterval(float interval) {
        mInterval = interval;
        if (!isInLayout())
            requestLayout();
    }

    public void setDotNumber(int dotNumber) {
        mDotNumber = dotNumber;
        if (!isInLayout())
            requestLayout();
    }

    public void setDotIndex(int dotIndex) {
        mDotIndex = dotIndex;
        // The highlight does not change the size, so a redraw is enough, and postInvalidate may be
        // called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is count diameters plus count-1 gaps: with r=4, gap=8 and 3 dots it is (8+8)*3-8 =
        // 40. Zero dots give -8, which is clamped to 0. The incoming specs are ignored, so a
        // parent cannot stretch or shrink this view.
        int width = (int) Math.max(0f, (2 * mRadius + mInterval) * mDotNumber - mInterval);
        int height = (int) (2 * mRadius);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        for (int i = 0; i < mDotNumber; i++) {
            // Centres step by one diameter plus one gap, starting one radius from the left: with
            // r=4 and gap=8 they fall at 4, 20 and 36, ending exactly at the measured width of 40.
            float cx = (2 * mRadius + mInterval) * i + mRadius;
            float cy = mRadius;
            canvas.drawCircle(cx, cy, mRadius, i == mDotIndex ? mSelectedPaint : mNormalPaint);
        }
    }


}
