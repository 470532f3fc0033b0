/*
 * Draws a horizontal row of circular dots with one of them highlighted, and sizes the view to fit
 * exactly. Radius, gap and both colors come from XML attributes or setters. Setters that change
 * geometry request a new layout, while index and color changes only redraw.
 */
package com.obtazo.uicommon.customcontroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.obtazo.swiftlink.mirror.R;

import app.support.AppIntents;

public class DotIndicator extends View
{
    private static final int defaultNormalColor = Color.parseColor("#8F8F9D"); //grey color
    private Paint selectedPaint;
    private Paint normalPaint;
    private float radius;
    private float interval;
    private int dotNumber;
    private int dotIndex;

    public DotIndicator(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Without attributes, the radius is 4 and the gap is 8, each passed through AppIntents.dpToPx.
     * The selected dot is white and the others use the grey default. The TypedArray is recycled
     * once it has been read.
     */
    private void initAttributes(Context context, AttributeSet attrs)
    {
        int normalColor = defaultNormalColor;
        int selectedColor = Color.WHITE;
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DotIndicator);

            float px = AppIntents.dpToPx(context, 4);
            normalColor = typedArray.getColor(R.styleable.DotIndicator_normal_color, normalColor);
            selectedColor = typedArray.getColor(R.styleable.DotIndicator_selected_color, selectedColor);
            radius = typedArray.getDimension(R.styleable.DotIndicator_radius, px);
            interval = typedArray.getDimension(R.styleable.DotIndicator_interval, AppIntents.dpToPx(context, 8));

            typedArray.recycle();
        }else {
            radius = AppIntents.dpToPx(context, 4);
            interval = AppIntents.dpToPx(context, 8);
        }

        normalPaint = new Paint();
        normalPaint.setColor(normalColor);
        normalPaint.setAntiAlias(true);

        selectedPaint = new Paint();
        selectedPaint.setColor(selectedColor);
        selectedPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.TRANSPARENT);

        for (int i = 0; i < dotNumber; i++)
        {
            // Dot centers are spaced by one gap plus one diameter. With radius 4 and interval 8,
            // the centers fall at 4, 20 and 36, all on y = 4. An index outside 0 to dotNumber-1
            // highlights no dot.
            float centerX = radius + (interval + 2 * radius) * i;
            float centerY = radius;
            canvas.drawCircle(centerX, centerY, radius, i == dotIndex ? selectedPaint : normalPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Width is n diameters plus n-1 gaps, clamped to zero when there are no dots. Three dots
        // of radius 4 with interval 8 give 16*3-8 = 40 wide by 8 high. The parent's constraints
        // are not consulted.
        float width = Math.max(0f, (2 * radius + interval) * dotNumber - interval);
        float height = 2 * radius;
        setMeasuredDimension(MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
    }

    public void setDotIndex(int index)
    {
        dotIndex = index;
        postInvalidate();
    }

    public void setDotNumber(int number)
    {
        dotNumber = number;
        // The isInLayout guard skips asking for another layout while a layout pass is already
        // running.
        if (!isInLayout())
        {
            requestLayout();
        }
    }

    public void setInterval(float interval)
    {
        this.interval = interval;
        if (!isInLayout())
        {
            requestLayout();
        }
    }

    public void setNormalColor(@ColorInt int color)
    {
        normalPaint.setColor(color);
        postInvalidate();
    }

    public void setRadius(float radius)
    {
        this.radius = radius;
        if (!isInLayout())
        {
            requestLayout();
        }
    }

    public void setSelectedColor(@ColorInt int color)
    {
        selectedPaint.setColor(color);
        postInvalidate();
    }
}
