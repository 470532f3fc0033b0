/*
 * Draws an endless loading animation of two half-width gradient bars sliding across the view in
 * opposite directions. A ValueAnimator sweeps offset over 1.5 times the measured width, and each
 * update triggers a redraw. onMeasure sets that range, attaching the view starts the animator, and
 * detaching cancels it.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

import app.util.UiUtil;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class PairProgressView extends View {
    private int barHeight;
    private int offset = 0;
    private ValueAnimator animator;
    private int colorDark, colorMid, colorWhite;
    private Paint paint;
    private int viewHeight;
    private RotateAnimation rotateAnimation;

    public PairProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        barHeight = UiUtil.getInstance2(getContext()).scaleHeight(50);
        viewHeight = UiUtil.getInstance2(getContext()).scaleHeight(150);

        colorDark = Color.argb(255, 50, 141, 205);
        colorMid = Color.argb(255, 112, 184, 231);
        colorWhite = Color.argb(255, 255, 255, 255);
        paint = new Paint();

        // The 0..1 range is overwritten in onMeasure. One sweep takes 1400 ms at constant speed
        // and repeats without end.
        animator = ValueAnimator.ofInt(0, 1);
        animator.setDuration(1400);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setStartOffset(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The top bar spans width-offset to 1.5*width-offset and moves left. With width 400,
        // offset 0 puts it at 400..600, off the right edge, and offset 600 puts it at -200..0, off
        // the left edge.
        LinearGradient linearGradient = new LinearGradient(getWidth() - offset, 0, getWidth() / 2 + getWidth() - offset, 0,
                new int[]{colorDark, colorMid, colorWhite},
                null, Shader.TileMode.CLAMP);
        paint.setShader(linearGradient);
        canvas.drawRect(getWidth() - offset, 0, getWidth() / 2 + getWidth() - offset, barHeight, paint);

        // The bottom bar spans offset-width/2 to offset and moves right; with width 400 it goes
        // from -200..0 to 400..600. It sits a fixed 70 px lower, and like the top bar it leads
        // with its dark end.
        LinearGradient linearGradient2 = new LinearGradient(offset - getWidth() / 2, 0, offset, 0,
                new int[]{colorWhite, colorMid, colorDark},
                null, Shader.TileMode.CLAMP);
        paint.setShader(linearGradient2);
        canvas.drawRect(offset - getWidth() / 2, 70, offset, barHeight + 70, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = 0;
        // EXACTLY uses the given size. AT_MOST and UNSPECIFIED add padding to the spec size, and
        // AT_MOST then clamps back to it. The height always comes from viewHeight, whatever the
        // height spec says.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width = getPaddingLeft() + widthSize + getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSize);
            }
        }

        // A span of 1.5 widths lets each half-width bar start fully off one edge and end fully off
        // the other, e.g. 600 for width 400.
        int travelDistance = width / 2 + width;
        animator.setIntValues(0, 0 + travelDistance);

        setMeasuredDimension(width, viewHeight);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops redraw requests while the view is off the window. Reattaching
        // starts a fresh sweep.
        animator.cancel();
        super.onDetachedFromWindow();
    }

}
