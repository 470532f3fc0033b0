/*
 * A ViewGroup that draws a blurred, rounded glow with a filled rounded panel on top, then lays its
 * children out inside that panel. onMeasure measures the children and adds a padding of outRadius
 * * 2 + radius to their total size. It also works out the auto-centre shift into offsetTop,
 * rescales the bitmap and allocates glowBounds. dispatchDraw reuses that RectF, so drawing relies
 * on a measure pass having run first. onLayout places children in a row or column from offsetTop,
 * using the same outRadius and radius insets, with fixed edge placements for two or three children
 * in grid mode.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class OuterGlowView extends ViewGroup {
    private Paint glowPaint;
    /**
     * Width of the glow margin on each side of the panel; dispatchDraw also derives the blur
     * radius from it (outRadius - 3).
     */
    private int outRadius = 30;
    /**
     * Corner radius of both rounded rects; layout adds half of it as extra inner padding on each
     * side of the children.
     */
    private int radius = 25;
    /**
     * How far the blurred glow rect extends beyond the panel bounds on each side.
     */
    private int glowSpread = 0;
    /**
     * ARGB colour of the glow pass.
     */
    private int shaderColor = 0x59ACA9A9;
    /**
     * Left and right colours of the horizontal panel gradient, used when there is no bitmap.
     */
    private int startColor = Color.WHITE;
    private int endColor = Color.WHITE;
    /**
     * Drawable id; when it is nonzero at initView time it is decoded into bitmap, which then
     * replaces the gradient fill.
     */
    private int resource = 0;
    private RectF glowBounds;
    // 1 = vertical, 2 = horizontal
    private int orientation = 2;
    /**
     * When true, onMeasure writes the centring shift into offsetTop whenever the content is
     * smaller than the given size.
     */
    private boolean autoCenter = false;
    /**
     * With horizontal orientation and exactly two or three children, onLayout pins the first child
     * left and the last right instead of stacking them.
     */
    private boolean grid = false;
    /**
     * When true, the panel fill is drawn only while the view is selected; the glow is drawn either
     * way.
     */
    private boolean selectedOnly = false;
    /**
     * Starting offset for the sequential layout along whichever axis orientation picks, not only
     * the vertical one.
     */
    private int offsetTop = 0;
    private ValueAnimator showAnimator = ValueAnimator.ofFloat(0, 1.0f);
    private ValueAnimator hideAnimator = ValueAnimator.ofFloat(1.0f, 0);
    private float top = 1.0f;
    private int animationState = 0;
    private LinearGradient linearGradient = null;

    /**
     * Rescaled to the measured size on each measure pass, so the clamped shader lines up with the
     * view.
     */
    private Bitmap bitmap = null;
    private BitmapShader bitmapShader = null;

    public OuterGlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public int getOutRadius() {
        return outRadius;
    }

    public int getRadius() {
        return radius;
    }

    public int getShaderColor() {
        return shaderColor;
    }

    private void initView() {
        glowPaint = new Paint();
        glowPaint.setAntiAlias(true);
        // BlurMaskFilter is not applied under hardware acceleration, so the view renders in a
        // software layer for the glow to appear.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        if (resource != 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), resource);
        }
    }

    public void setOutRadius(int outRadius) {
        this.outRadius = outRadius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setShaderColor(int color) {
        this.shaderColor = color;
    }

    /**
     * onMeasure and onLayout cast every child's params to MarginLayoutParams; these three
     * overrides make that cast hold for children added from XML or from code.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams layoutParams) {
        return new MarginLayoutParams(layoutParams);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }


    /**
     * Draws the glow, then the panel, then the children via super, so the children appear on top
     * of both.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The panel is inset by outRadius on each side; e.g. a 200x100 view with outRadius 30
        // gives (30, 30, 170, 70).
        glowBounds.left = outRadius;
        glowBounds.top = outRadius;
        glowBounds.right = getMeasuredWidth() - outRadius;
        glowBounds.bottom = getMeasuredHeight() - outRadius;
        glowPaint.setColor(shaderColor);

        // The rect grows by glowSpread only for the glow pass and shrinks back below, so the panel
        // keeps the unspread bounds.
        glowBounds.top -= glowSpread;
        glowBounds.left -= glowSpread;
        glowBounds.right += glowSpread;
        glowBounds.bottom += glowSpread;
        // SOLID blur keeps the shape opaque and blurs only outside it; with outRadius 30 the blur
        // radius of 27 stays within the 30px margin.
        glowPaint.setMaskFilter(new BlurMaskFilter(outRadius - 3, BlurMaskFilter.Blur.SOLID));
        canvas.drawRoundRect(glowBounds, radius, radius, glowPaint);

        glowPaint.setMaskFilter(null);
        glowBounds.top += glowSpread;
        glowBounds.left += glowSpread;
        glowBounds.right -= glowSpread;
        glowBounds.bottom -= glowSpread;
        // Opaque white so the glow colour's alpha does not dim the shader fill that follows.
        glowPaint.setColor(Color.WHITE);
        if (!selectedOnly || isSelected()) {
            if (bitmap != null) {
                // Both directions clamp; the bitmap was scaled to the measured size and the shader
                // maps from the canvas origin, so the panel shows the matching part of the image.
                bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                glowPaint.setShader(bitmapShader);
            } else {
                // The gradient runs horizontally across the panel width; MIRROR only affects
                // points outside that span.
                linearGradient = new LinearGradient(glowBounds.left, 0, glowBounds.right, 0,
                        startColor,
                        endColor,
                        Shader.TileMode.MIRROR);
                glowPaint.setShader(linearGradient);
            }

            canvas.drawRoundRect(glowBounds, radius, radius, glowPaint);
        }
        // The shader is cleared so the next glow pass draws a plain colour.
        glowPaint.setShader(null);
        super.dispatchDraw(canvas);
    }

    /**
     * Scales x and y independently, so the aspect ratio is not kept; e.g. a 100x50 source scaled
     * to 300x100 uses factors 3 and 2, with filtering on.
     */
    private static Bitmap scaleBitmap(float width, float height, Bitmap origin) {

        int originWidth = origin.getWidth();
        int originHeight = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(width / originWidth, height / originHeight);
        return Bitmap.createBitmap(origin, 0, 0, originWidth, originHeight, matrix, true);
    }

    /**
     * Scratch reference reassigned to whichever child onLayout is currently placing.
     */
    MarginLayoutParams layoutParams = null;

    /**
     * Each child is inset from the view edge by outRadius + radius / 2 plus its own margin, which
     * puts it inside the panel.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = offsetTop;
        int childCount = getChildCount();
        // Two children: the first is flush with the panel's left inset and the second with its
        // right inset, each centred vertically.
        if (grid && orientation == 2) {

            //第一个View
            if (getChildCount() == 2) {
                View firstChild = getChildAt(0);
                layoutParams = (MarginLayoutParams) firstChild.getLayoutParams();
                int measuredHeight = getMeasuredHeight();

                // Half of the height left over after margins, padding and the child; e.g. height
                // 200, outRadius 30, radius 25, no margins, child 80 gives (200 - 165) / 2 = 17,
                // so top = 30 + 12 + 17 = 59.
                int verticalCenter = ((measuredHeight) - (layoutParams.topMargin + outRadius * 2 + radius + layoutParams.bottomMargin + firstChild.getMeasuredHeight())) / 2;

                firstChild.layout(outRadius + layoutParams.leftMargin + radius / 2,
                        layoutParams.topMargin + outRadius + radius / 2 + verticalCenter,
                        outRadius + layoutParams.leftMargin + radius / 2 + firstChild.getMeasuredWidth(),
                        layoutParams.topMargin + outRadius + radius / 2 + verticalCenter + firstChild.getMeasuredHeight());

                View secondChild = getChildAt(1);
                layoutParams = (MarginLayoutParams) secondChild.getLayoutParams();
                measuredHeight = getMeasuredHeight();

                verticalCenter = ((measuredHeight) - (layoutParams.topMargin + outRadius * 2 + radius + layoutParams.bottomMargin + secondChild.getMeasuredHeight())) / 2;

                secondChild.layout(
                        getMeasuredWidth() - outRadius - radius / 2 - layoutParams.rightMargin - secondChild.getMeasuredWidth(),
                        layoutParams.topMargin + outRadius + radius / 2 + verticalCenter,
                        getMeasuredWidth() - outRadius - radius / 2 - layoutParams.rightMargin,
                        layoutParams.topMargin + outRadius + radius / 2 + verticalCenter + secondChild.getMeasuredHeight());
                return;
            }
            // Three children: the first goes left, the third right, and the second sits directly
            // to the left of the third.
            if (getChildCount() == 3) {
                View firstChild = getChildAt(0);
                View secondChild = getChildAt(1);
                View thirdChild = getChildAt(2);

                layoutParams = (MarginLayoutParams) firstChild.getLayoutParams();
                int measuredHeight = getMeasuredHeight();

                int verticalCenter = ((measuredHeight) - (layoutParams.topMargin + outRadius * 2 + radius + layoutParams.bottomMargin + firstChild.getMeasuredHeight())) / 2;

                firstChild.layout(outRadius + layoutParams.leftMargin + radius / 2,
                        layoutParams.topMargin + outRadius + radius / 2 + verticalCenter,
                        outRadius + layoutParams.leftMargin + radius / 2 + firstChild.getMeasuredWidth(),
                        layoutParams.topMargin + outRadius + radius / 2 + verticalCenter + firstChild.getMeasuredHeight());


                layoutParams = (MarginLayoutParams) thirdChild.getLayoutParams();
                measuredHeight = getMeasuredHeight();

                verticalCenter = ((measuredHeight) - (layoutParams.topMargin + outRadius * 2 + radius + layoutParams.bottomMargin + thirdChild.getMeasuredHeight())) / 2;

                thirdChild.layout(
                        getMeasuredWidth() - outRadius - radius / 2 - layoutParams.rightMargin - thirdChild.getMeasuredWidth(),
                        layoutParams.topMargin + outRadius + radius / 2 + verticalCenter,
                        getMeasuredWidth() - outRadius - radius / 2 - layoutParams.rightMargin,
                        layoutParams.topMargin + outRadius + radius / 2 + verticalCenter + thirdChild.getMeasuredHeight());


                // The third child's left edge minus its leftMargin; the second child's rightMargin
                // is then subtracted from this so that both gaps apply.
                int left = getMeasuredWidth() - outRadius - radius / 2 - layoutParams.rightMargin - thirdChild.getMeasuredWidth() - layoutParams.leftMargin;
                layoutParams = (MarginLayoutParams) secondChild.getLayoutParams();
                measuredHeight = getMeasuredHeight();

                verticalCenter = ((measuredHeight) - (layoutParams.topMargin + outRadius * 2 + radius + layoutParams.bottomMargin + secondChild.getMeasuredHeight())) / 2;

                secondChild.layout(
                        left - layoutParams.rightMargin - secondChild.getMeasuredWidth(),
                        layoutParams.topMargin + outRadius + radius / 2 + verticalCenter,
                        left - layoutParams.rightMargin,
                        layoutParams.topMargin + outRadius + radius / 2 + verticalCenter + secondChild.getMeasuredHeight());
                return;
            }
        }
        // offset starts at offsetTop, the auto-centre shift, and advances by each child's size
        // plus margins along the orientation axis.
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            View childView = getChildAt(childIndex);
            if (childView.getVisibility() == GONE)
                continue;
            layoutParams = (MarginLayoutParams) childView.getLayoutParams();
            int childHeight = childView.getMeasuredHeight();
            int childWidth = childView.getMeasuredWidth();

            // Vertical stacking centres each child across the width with the same leftover-halving
            // formula used for heights.
            if (orientation == 1) {
                int measuredWidth = getMeasuredWidth();

                int horizontalCenter = ((measuredWidth) - (layoutParams.leftMargin + outRadius * 2 + radius + layoutParams.rightMargin + childWidth)) / 2;

                // INVISIBLE children are not laid out but still advance offset, so they keep their
                // space.
                if (childView.getVisibility() == VISIBLE)
                    childView.layout(layoutParams.leftMargin + outRadius + radius / 2 + horizontalCenter,
                            layoutParams.topMargin + offset + outRadius + radius / 2,
                            layoutParams.leftMargin + outRadius + radius / 2 + childWidth + horizontalCenter,
                            layoutParams.topMargin + offset + outRadius + radius / 2 + childHeight);
                offset += childHeight + layoutParams.topMargin + layoutParams.bottomMargin;

            } else {
                int measuredHeight = getMeasuredHeight();

                int verticalCenter = ((measuredHeight) - (layoutParams.topMargin + outRadius * 2 + radius + layoutParams.bottomMargin + childHeight)) / 2;

                if (childView.getVisibility() == VISIBLE)
                    childView.layout(offset + layoutParams.leftMargin + outRadius + radius / 2,
                            layoutParams.topMargin + outRadius + radius / 2 + verticalCenter,
                            offset + layoutParams.leftMargin + outRadius + radius / 2 + childWidth,
                            layoutParams.topMargin + outRadius + radius / 2 + childHeight + verticalCenter);

                offset += childWidth + layoutParams.leftMargin + layoutParams.rightMargin;
            }
        }
    }

    /**
     * Sums child sizes along the orientation axis, takes the largest size across it, then adds the
     * glow and corner padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int childCount = getChildCount();
        int maxHeight = 0;
        int maxWidth = 0;

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() == GONE)
                continue;
            MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
            // Under an exact width, each child gets an exact spec of the container size minus
            // outRadius, radius and its margins, for both width and height; an unspecified
            // height stays unspecified.
            if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.EXACTLY) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width - outRadius - radius - lp.rightMargin - lp.leftMargin, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height - outRadius - radius - lp.topMargin - lp.bottomMargin),
                        heightMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
            }

            measureChild(childView, widthMeasureSpec,
                    heightMeasureSpec);

            // Each child counts as at least its minimum size, plus its margins.
            int childHeight = Math.max(childView.getMeasuredHeight(), childView.getMinimumHeight()) + lp.topMargin + lp.bottomMargin;
            int childWidth = Math.max(childView.getMeasuredWidth(), childView.getMinimumWidth()) + lp.leftMargin + lp.rightMargin;
            // Vertical: heights add up and the widest child sets the width. Horizontal: widths add
            // up and the tallest child sets the height.
            if (orientation == 1) {
                maxHeight += childHeight;
                maxWidth = Math.max(childWidth, maxWidth);
            } else {
                maxHeight = Math.max(maxHeight, childHeight);
                maxWidth += childWidth;
            }
        }

        // E.g. children totalling 100x40 with outRadius 30 and radius 25 give a content size of
        // 185x125.
        int measuredHeight = maxHeight + outRadius * 2 + radius;
        int measuredWidth = maxWidth + outRadius * 2 + radius;

        // E.g. horizontal, given width 400 and content width 185: offsetTop = (400 - 185) / 2 =
        // 107.
        if (autoCenter) {
            if (orientation == 1 && measuredHeight < height) {
                offsetTop = (height - measuredHeight) / 2;
            }
            if (orientation == 2 && measuredWidth < width) {
                offsetTop = (width - measuredWidth) / 2;
            }
        }

        // getMeasuredWidth and getMeasuredHeight here still return the size from super.onMeasure,
        // because setMeasuredDimension only runs below; each pass rescales the current bitmap.
        if (bitmap != null) {
            try {
                bitmap = scaleBitmap(getMeasuredWidth(), getMeasuredHeight(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // EXACTLY takes the given size; AT_MOST and UNSPECIFIED both take the content size plus
        // padding.
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? width : measuredWidth,
                heightMode == MeasureSpec.EXACTLY ? height : measuredHeight);

        // A fresh rect at the measured size; dispatchDraw overwrites all four of its sides before
        // use.
        glowBounds = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Only requests focus; super.performClick is not called, so any click listener is not run from
     * here.
     */
    @Override
    public boolean performClick() {
        requestFocus();

        return true;
    }
}
