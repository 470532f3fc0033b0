/*
 * Draws a loading spinner: a background image that turns continuously, with a fixed icon drawn
 * over it. Both images are rasterized once from drawables in initialize, and the background's size
 * becomes the view's fixed measured size. A ValueAnimator updates the angle and invalidates the
 * view, and onDraw then rotates the background with a matrix. Visibility changes start or stop the
 * animator, and detaching stops it.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.obtazo.swiftlink.mirror.R;

public class SearchProgress extends View {

    private int viewWidth;

    private int viewHeight;

    private Paint paint; // 画笔
    private Bitmap backgroundBitmap = null;
    private Bitmap iconBitmap = null;

    private Matrix matrix;
    private float rotationAngle = 0.0f;

    private ValueAnimator rotationAnimator;

    public SearchProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initialize();
    }

    public SearchProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }


    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap; a drawable without
     * an intrinsic size reports -1, which createBitmap rejects.
     */
    public static Bitmap loadBitmap(Context context, int drawableId) {
        // 获取位图
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);

        // 创建一个画布，并添加到bitmap
        Canvas canvas = new Canvas(bitmap);

        // 设置画布边界与图片保持一致并绘制出来
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        // 将bitmap返回
        return bitmap;
    }

    private void initialize() {
        // 初始化画笔
        paint = new Paint();
        matrix = new Matrix();

        backgroundBitmap = loadBitmap(getContext(), R.drawable.ic_loading_bg);
        iconBitmap = loadBitmap(getContext(), R.drawable.ic_load_icon);

        // These sizes feed onMeasure and the drawing offsets, so the view always takes the
        // background image's size.
        viewWidth = backgroundBitmap.getWidth();
        viewHeight = backgroundBitmap.getHeight();

        // Makes one full turn every 1400 ms at constant speed, repeating until cancelled; each
        // frame stores the angle and requests a redraw.
        rotationAnimator = ValueAnimator.ofFloat(0f, 360.0f);
        rotationAnimator.setDuration(1400);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotationAngle = (float) animation.getAnimatedValue();
               invalidate();
            }
        });
    }

    public void startAnimation() {
        // The running check keeps repeated calls from restarting the turn from 0 degrees.
        if (!rotationAnimator.isRunning()) {
            rotationAnimator.start();
        }
    }

    public void stopAnimation() {
        if (rotationAnimator != null && rotationAnimator.isRunning()) {
            rotationAnimator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // The pivot sits 11 px up and left of the centre and uses integer halves; for a 100x100
        // background it is (39, 39).
        matrix.setRotate(rotationAngle, (viewWidth / 2) - 11, (viewHeight / 2) - 11);
        canvas.drawBitmap(backgroundBitmap, matrix, null);

        // The icon is centred on the background, then shifted 9 px right and 7 px down, so a 40 px
        // icon on a 100 px background lands at (39, 37); SRC_OVER is ordinary alpha blending, and
        // the mode is cleared afterwards.
        canvas.drawBitmap(iconBitmap, (viewWidth / 2) - (iconBitmap.getWidth() / 2) + 9, (viewHeight / 2) - (iconBitmap.getHeight() / 2) + 7, paint);
        paint.setXfermode(null);
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the size allowed by the measure specs with the background size.
        setMeasuredDimension(viewWidth, viewHeight);

    }

    @Override
    protected void onVisibilityChanged(View changedView,
                                       int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any state other than VISIBLE, including INVISIBLE and GONE, stops the animator so it
        // does not keep turning while hidden.
        if (visibility == View.VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }
}
