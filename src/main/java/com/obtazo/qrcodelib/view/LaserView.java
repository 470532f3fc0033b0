/*
 * Draws the scan overlay: a square frame centred horizontally at a set top margin, with a dimmed
 * area around it, thick corner brackets and a laser bar that steps down through the frame. Sizes
 * come from XML attributes or setters. The frame rectangle and paint are created once, on the
 * first onDraw, so later changes to frame size or margin have no effect. onDraw calls drawShadow,
 * drawCorners and drawLaser in that order on one shared Paint, then reschedules itself while
 * visible, which animates the laser.
 */
package com.obtazo.qrcodelib.view;

import com.obtazo.swiftlink.mirror.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class LaserView extends View {
    private Paint paint;
    private Rect frameRect;
    /**
     * Offset of the laser bar from the frame top in pixels; it advances on each draw and wraps to
     * 0.
     */
    private int laserPosition;
    private int frameTopMargin;
    private int frameSideLength;

    /**
     * Colours are ARGB ints; the shadow's alpha of 0x88 lets the camera preview show through,
     * dimmed.
     */
    private int shadowColor = 0x88000000;
    private int cornerColor = 0xFF0099FF;
    private int laserColor = 0xFF0099FF;

    private float laserLengthScale = 0.95f;
    private int laserWidth = 8;
    private int cornerLength = 120;
    private int cornerWidth = 10;
    /**
     * Delay in milliseconds between redraws, and so between laser steps.
     */
    private int laserMoveInterval = 10;

    public LaserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LaserView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);

        initAttributes(context, attrs);
    }

    /**
     * Each corner gets two bars, one horizontal and one vertical, centred on the frame edges so
     * they stick out by half of cornerWidth. With left 100, top 50, cornerWidth 10 and
     * cornerLength 120, the top-left horizontal bar spans x 95 to 215 and y 45 to 55. The vertical
     * one spans x 95 to 105 and y 45 to 165. Integer halving means an odd cornerWidth such as 11
     * draws bars 10 thick.
     */
    private void drawCorners(Canvas canvas, Rect frameRect) {
        this.paint.setColor(this.cornerColor);
        this.paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(
                new RectF(
                        (float) (frameRect.left - this.cornerWidth / 2),
                        (float) (frameRect.top - this.cornerWidth / 2),
                        (float) (frameRect.left - this.cornerWidth / 2 + this.cornerLength),
                        (float) (frameRect.top + this.cornerWidth / 2)
                ),
                5F,
                5F,
                this.paint
        );
        canvas.drawRoundRect(
                new RectF(
                        (float) (frameRect.right + this.cornerWidth / 2 - this.cornerLength),
                        (float) (frameRect.top - this.cornerWidth / 2),
                        (float) (frameRect.right + this.cornerWidth / 2),
                        (float) (frameRect.top + this.cornerWidth / 2)
                ),
                5F, 5F, this.paint
        );
        canvas.drawRoundRect(
                new RectF(
                        (float) (frameRect.left - this.cornerWidth / 2),
                        (float) (frameRect.bottom - this.cornerWidth / 2),
                        (float) (frameRect.left - this.cornerWidth / 2 + this.cornerLength),
                        (float) (frameRect.bottom + this.cornerWidth / 2)
                ),
                5F, 5F, this.paint
        );
        canvas.drawRoundRect(
                new RectF(
                        (float) (frameRect.right + this.cornerWidth / 2 - this.cornerLength),
                        (float) (frameRect.bottom - this.cornerWidth / 2),
                        (float) (frameRect.right + this.cornerWidth / 2),
                        (float) (frameRect.bottom + this.cornerWidth / 2)
                ),
                5F, 5F, this.paint
        );
        canvas.drawRoundRect(
                new RectF(
                        (float) (frameRect.left - this.cornerWidth / 2),
                        (float) (frameRect.top - this.cornerWidth / 2),
                        (float) (frameRect.left + this.cornerWidth / 2),
                        (float) (frameRect.top - this.cornerWidth / 2 + this.cornerLength)
                ),
                5F, 5F, this.paint
        );
        canvas.drawRoundRect(
                new RectF(
                        (float) (frameRect.right - this.cornerWidth / 2),
                        (float) (frameRect.top - this.cornerWidth / 2),
                        (float) (frameRect.right + this.cornerWidth / 2),
                        (float) (frameRect.top - this.cornerWidth / 2 + this.cornerLength)
                ),
                5F, 5F, this.paint
        );
        canvas.drawRoundRect(
                new RectF(
                        (float) (frameRect.left - this.cornerWidth / 2),
                        (float) (frameRect.bottom + this.cornerWidth / 2 - this.cornerLength),
                        (float) (frameRect.left + this.cornerWidth / 2),
                        (float) (frameRect.bottom + this.cornerWidth / 2)
                ),
                5F, 5F, this.paint
        );
        canvas.drawRoundRect(
                new RectF(
                        (float) (frameRect.right - this.cornerWidth / 2),
                        (float) (frameRect.bottom + this.cornerWidth / 2 - this.cornerLength),
                        (float) (frameRect.right + this.cornerWidth / 2),
                        (float) (frameRect.bottom + this.cornerWidth / 2)
                ),
                5F, 5F, this.paint
        );
        // The outline is drawn in cornerColor too. It leaves the paint in STROKE style, which
        // drawLaser resets.
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(2F);
        canvas.drawRect(
                new RectF(
                        frameRect.left,
                        frameRect.top,
                        frameRect.right,
                        frameRect.bottom
                ),
                this.paint
        );
    }

    private void drawLaser(Canvas canvas, Rect frameRect) {
        this.paint.setStyle(Paint.Style.FILL);

        canvas.save();
        canvas.clipRect(frameRect);
        canvas.drawColor(0);
        canvas.restore();

        this.paint.setColor(this.laserColor);
        // The bar is centred in the frame: a 400 px wide frame with scale 0.95 gives a 380 px bar
        // inset 10 px on each side.
        int laserLength = (int) (frameRect.width() * this.laserLengthScale);
        int laserSideOffset = (frameRect.width() - laserLength) / 2;
        int laserTop = frameRect.top + this.laserPosition;
        canvas.drawRect(
                frameRect.left + laserSideOffset,
                laserTop,
                frameRect.right - laserSideOffset,
                laserTop + this.laserWidth,
                this.paint
        );
        // Move the laser down and wrap it back to the top at the frame's bottom
        this.laserPosition = this.laserPosition + this.laserWidth;
        // With frame height 400 and laserWidth 8, the bar visits 0, 8, … 392 and then returns to
        // 0. A sweep therefore takes 50 draws, about half a second at the 10 ms interval.
        if (this.laserPosition + this.laserWidth > frameRect.height()) {
            this.laserPosition = 0;
        }
    }

    /**
     * Covers the view outside the frame with four rectangles: full-width bands above and below,
     * and side strips level with the frame. It sets no style and relies on the paint being FILL.
     * That holds on the first draw for a new Paint, and afterwards because drawLaser set it last.
     */
    private void drawShadow(Canvas canvas, Rect frameRect) {
        this.paint.setColor(this.shadowColor);
        int width = getWidth();
        int height = getHeight();

        canvas.drawRect(
                0F,
                0F,
                width,
                frameRect.top,
                this.paint
        );
        canvas.drawRect(
                0F,
                frameRect.top,
                frameRect.left,
                frameRect.bottom,
                this.paint
        );
        canvas.drawRect(
                frameRect.right,
                frameRect.top,
                width,
                frameRect.bottom,
                this.paint
        );
        canvas.drawRect(
                0F,
                frameRect.bottom,
                width,
                height,
                this.paint
        );
    }

    private void initAttributes(Context context, AttributeSet attributeSet) {
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the defaults are 60 dp and 200 dp converted to
        // pixels for this screen; XML attributes, when present, replace them.
        this.frameTopMargin = (int) TypedValue.applyDimension(
                1,
                60.0F,
                context.getResources().getDisplayMetrics()
        );
        this.frameSideLength = (int) TypedValue.applyDimension(
                1,
                200.0f,
                context.getResources().getDisplayMetrics()
        );

        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.LaserView);
            this.frameTopMargin = (int) typedArray.getDimension(
                    R.styleable.LaserView_frameTopMargin,
                    (float) this.frameTopMargin
            );
            this.frameSideLength = (int) typedArray.getDimension(
                    R.styleable.LaserView_frameSideLength,
                    (float) this.frameSideLength
            );
            typedArray.recycle();
        }
    }

    public int getFrameSideLength() {
        return this.frameSideLength;
    }

    public int getFrameTopMargin() {
        return this.frameTopMargin;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Geometry is computed lazily here because getWidth() is only meaningful after layout. The
        // result is cached, so this branch runs once.
        if (this.frameRect == null) {
            int viewWidth = getWidth();
            // The side is shrunk so the frame plus corner overhang fits the view width. With width
            // 600, side 700 and cornerWidth 10, it becomes 580 and the frame starts at x 10.
            if (this.frameSideLength + this.cornerWidth * 2 > viewWidth) {
                this.frameSideLength = viewWidth - this.cornerWidth * 2;
            }

            int frameLeft = (viewWidth - this.frameSideLength) / 2;
            this.frameRect = new Rect(
                    frameLeft,
                    this.frameTopMargin,
                    frameLeft + this.frameSideLength,
                    this.frameTopMargin + this.frameSideLength
            );

            this.paint = new Paint();
            this.paint.setAntiAlias(true);
        }

        this.drawShadow(canvas, this.frameRect);
        this.drawCorners(canvas, this.frameRect);
        this.drawLaser(canvas, this.frameRect);
        // 0 is View.VISIBLE. While visible, the frame area is invalidated again after
        // laserMoveInterval ms, which keeps the animation running. Once hidden, the loop stops
        // until something else redraws the view.
        if (getVisibility() == 0) {
            this.postInvalidateDelayed(
                    (long) laserMoveInterval,
                    frameRect.left,
                    frameRect.top,
                    frameRect.right,
                    frameRect.bottom
            );
        }
    }

    public void setCornerColor(int cornerColor) {
        this.cornerColor = cornerColor;
    }

    public void setCornerLength(int i) {
        this.cornerLength = i;
    }

    public void setCornerWidth(int cornerWidth) {
        this.cornerWidth = cornerWidth;
    }

    /**
     * Only takes effect if called before the first draw, since the frame rectangle is cached then.
     */
    public void setFrameSideLength(int i) {
        this.frameSideLength = i;
    }

    public void setFrameTopMargin(int frameTopMargin) {
        this.frameTopMargin = frameTopMargin;
    }

    public void setLaserColor(int i) {
        this.laserColor = i;
    }

    public void setLaserLengthScale(float i) {
        this.laserLengthScale = i;
    }

    public void setLaserMoveInterval(int i) {
        this.laserMoveInterval = i;
    }

    public void setLaserWidth(int laserWidth) {
        this.laserWidth = laserWidth;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }
}
