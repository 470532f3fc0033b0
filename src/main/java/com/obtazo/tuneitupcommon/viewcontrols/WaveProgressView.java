/*
 * Draws a circular progress indicator: a wave-coloured fill rising inside a circle, a blurred
 * shadow ring, a coloured arc with start and end dots, a centred label, and a completion tick.
 * Geometry, the shadow bitmap and both animators are built in onSizeChanged, so start() does
 * nothing until the view has been laid out. An endless wave animator shifts the wave sideways and
 * invalidates on every update. A one-shot progress animator sweeps 0 to 1, setting fill height,
 * arc angle and text, and pauses itself once it passes the stored target. setWaveProgress raises
 * the target and resumes it; at 1 its end listener stops the wave and lifts the fill.
 */
package com.obtazo.tuneitupcommon.viewcontrols;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;

import com.obtazo.swiftlink.mirror.R;

import java.util.concurrent.atomic.AtomicReference;

public class WaveProgressView extends View {
    private final static String TAG = "-----onAnimationUpdate";

    // 波浪偏移量
    private float mOffsetX;
    // 底部的偏移量，可以理解为进度
    private float mOffsetY;
    private int mWidth;
    private int mHeight;
    /**
     * Fixed at 80 px in onSizeChanged and used as the quadratic control-point offset, so each
     * drawn crest or trough reaches about half of that from the baseline.
     */
    private float mWaveHeight;
    // 波浪基线的Y坐标（控件底部）
    private float mCenterY;
    // 波长（波浪一个周期的宽度）
    private float mWaveLength;
    private Path mPath;
    private Paint mPaint;
    //进度起点的位置
    private RectF mStartPointPosition;
    private Rect mEndPointPosition;
    private Paint mPointPaint;
    private Paint mPointBgPaint;
    private Rect mTextPosition;
    private Rect mMaskCirclePosition;
    //文字的进度的大小
    private float mTextSize;
    private Rect mShadowCirclePosition;
    //真正显示在屏幕上的shadow layer bitmap
    private Bitmap mBgBitmap;
    //进度条波浪的颜色
    private int mWaveColor;
    //进度条文字的颜色
    private int mTextColor;
    //进度条圆环的颜色
    private int mRingProgressColor;
    //波浪的个数
    private int mWaveCount;
    //画背景layer的画布
    private Canvas mBgCanvas;
    private Paint mShaderPaint;
    private float mLineProgressSweepAngle;
    private Paint mProgressLinePaint;
    //外层circle 阴影的Radius
    private float mOutShadowCircleRadius;
    //内层circle 阴影的Radius
    private float mInnerShadowCircleRadius;
    //startAnim point bg circle Radius
    private float mStartCircleBgRadius;
    //endAnim point circle bg
    private float mEndCircleBgRadius;
    //startAnim point circle Radius
    private float mStartCircleRadius;
    //endAnim point circle Radius
    private float mEndCircleRadius;
    //mask circle，datum
    private float mMaskCircleRadius;
    //波浪动画
    protected ValueAnimator mWaveAnimator;
    private ValueAnimator mProgressAnimator;
    private String mText = "50%";
    /**
     * Target progress in 0..1 that the progress animator fills up to; written by the setters and
     * read by the animator callbacks and draw methods.
     */
    private AtomicReference<Float> mProgress = new AtomicReference<>(0F);
    private Paint mTextPaint;
    private Bitmap mCompleteTickBitmap;
    private TextDisplayType mTextDisplayType;
    /**
     * Set automatically only for the percentage type when XML attributes exist; otherwise it must
     * be supplied through setDisplayTextConverter, because both progress paths throw
     * IllegalArgumentException when it is null.
     */
    private DisplayValueConverter mDisplayTextConverter;
    /**
     * Bound to the main looper so setWaveProgress resumes the progress animator on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public WaveProgressView(Context context) {
        this(context, null);
        init(context, null);
    }

    public WaveProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context, attrs);
    }

    public WaveProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * 进度条开始
     */
    public void start() {
        // 启动动画
        if (mWaveAnimator != null && !mWaveAnimator.isRunning()) {
            mWaveAnimator.start();
            mProgressAnimator.start();
        }
    }

    /**
     * 进度条停止
     */
    public void stop() {
        // 结束动画
        if (mWaveAnimator != null && mWaveAnimator.isRunning()) {
            mWaveAnimator.end();
        }
        if (mProgressAnimator != null && mProgressAnimator.isRunning()) {
            mProgressAnimator.end();
        }
    }

    /**
     * Colours start from resource defaults and are overridden by XML attributes when attrs is
     * present; progress, text and display type are read only from attributes, and display type
     * defaults to 1, which maps to percentage.
     */
    private void init(Context context, AttributeSet attrs) {
        // A software layer gives the view its own offscreen bitmap, so the SRC_IN mask and the XOR
        // text paint composite against what this view itself has drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mTextColor = getResources().getColor(R.color.common_wave_text_color_blue);
        mRingProgressColor = getResources().getColor(R.color.common_ring_progress_green);
        mWaveColor = getResources().getColor(R.color.common_wave_color);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.common_wave_progressbar);
            int defaultColor = getResources().getColor(R.color.common_wave_text_color_blue);
            mTextColor = typedArray.getColor(R.styleable.common_wave_progressbar_common_progressTextColor, defaultColor);
            defaultColor = getResources().getColor(R.color.common_ring_progress_green);
            mRingProgressColor = typedArray.getColor(R.styleable.common_wave_progressbar_common_ringProgressColor, defaultColor);
            defaultColor = getResources().getColor(R.color.common_wave_color);
            mWaveColor = typedArray.getColor(R.styleable.common_wave_progressbar_common_waveColor, defaultColor);
            mProgress.set(typedArray.getFloat(R.styleable.common_wave_progressbar_common_waveProgress, 0));
            mText = typedArray.getString(R.styleable.common_wave_progressbar_common_waveProgressText);
            int typeInt = typedArray.getInt(R.styleable.common_wave_progressbar_common_textDisplayType, 1);
            mTextDisplayType = TextDisplayType.getType(typeInt);
            if (mTextDisplayType == TextDisplayType.percentage) {
                mDisplayTextConverter = new PercentageConverter();
            }
            typedArray.recycle();
        }

        // The point, line and text paints copy mRingProgressColor and mTextColor at creation, so
        // this must run after the colours above are resolved.
        initPaints();
    }

    private void initPaints() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#FF2F649C"));

        mShaderPaint = new Paint();
        mShaderPaint.setAntiAlias(true);
        mShaderPaint.setDither(true);

        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint.setStyle(Paint.Style.FILL);
        mPointPaint.setColor(mRingProgressColor);

        mPointBgPaint = new Paint();
        mPointBgPaint.setAntiAlias(true);
        mPointBgPaint.setStyle(Paint.Style.FILL);
        mPointBgPaint.setColor(Color.parseColor("#FFFFFF"));

        mProgressLinePaint = new Paint();
        mProgressLinePaint.setAntiAlias(true);
        mProgressLinePaint.setStyle(Paint.Style.STROKE);
        mProgressLinePaint.setColor(mRingProgressColor);
        mProgressLinePaint.setStrokeWidth(10.0F);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mTextColor);
        // XOR leaves text opaque over empty pixels and punches it out where it overlaps the wave
        // and shadow already drawn beneath it.
        mTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPath = new Path();
        // Inset of 40 px on each axis; ring, text and start point add 40 back to find the centre,
        // e.g. w = 500 gives mWidth 460 and centre (460 + 40) / 2 = 250.
        mHeight = h - 40;
        mWidth = w - 40;
        mWaveHeight = 80.0F;
        // The wave baseline starts at the very bottom of the view, i.e. empty.
        mCenterY = h;
        // One wavelength spans the inset width; with two of them the path covers the width for
        // every offset from 1 to mWaveLength.
        mWaveLength = mWidth;
        mWaveCount = 2;
        calculatePositionAndSize();
        mPath = new Path();

        // The shadow rings are rendered once per size into this bitmap and blitted each frame;
        // BlurMaskFilter.OUTER paints only the blur outside each circle's edge.
        mBgBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mBgCanvas = new Canvas();
        mBgCanvas.setBitmap(mBgBitmap);
        mShaderPaint.setColor(Color.parseColor("#ECECEC"));
        mShaderPaint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.OUTER));
        mBgCanvas.drawCircle(getWidth() / 2, getHeight() / 2, mOutShadowCircleRadius, mShaderPaint);
        mBgCanvas.drawCircle(getWidth() / 2, getHeight() / 2, mInnerShadowCircleRadius, mShaderPaint);

        // Animators from a previous size are replaced, so they are stopped first and the new
        // ones are started below if the old ones were running.
        boolean wasRunning = mWaveAnimator != null && mWaveAnimator.isRunning();
        if (mWaveAnimator != null) {
            mWaveAnimator.cancel();
        }
        if (mProgressAnimator != null) {
            // Listeners are removed before cancel because cancel also delivers onAnimationEnd,
            // which would end the wave animator and lift mOffsetY as if progress had completed.
            mProgressAnimator.removeAllListeners();
            mProgressAnimator.removeAllUpdateListeners();
            mProgressAnimator.cancel();
        }
        // 初始化波浪动画
        mWaveAnimator = ValueAnimator.ofFloat(1, mWaveLength);
        // Shifts the wave across one full wavelength every 2900 ms; since the shape repeats each
        // wavelength the infinite loop shows no jump, and each update's invalidate also repaints
        // progress changes.
        mWaveAnimator.setDuration(2900);
        mWaveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mWaveAnimator.setInterpolator(new LinearInterpolator());
        mWaveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffsetX = (float) animation.getAnimatedValue();
                invalidate();
            }
        });


        // One linear sweep from 0 to 1 over 5000 ms, so filling from empty to full takes 5 s
        // whatever the order of setWaveProgress calls.
        mProgressAnimator = ValueAnimator.ofFloat(0, 1);
        mProgressAnimator.setDuration(5000);
        mProgressAnimator.setInterpolator(new LinearInterpolator());
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                Log.i(TAG, "value:" + value + " mProgress:" + mProgress.get());
                // Example: target 0.5 and h = 500 give mOffsetY = (500 - 80) * 0.5 = 210 and a 180
                // degree arc; the first value above 0.5 pauses the animator until the target
                // rises. No invalidate here; the wave animator's redraws show the change.
                if (value <= mProgress.get()) {
                    Log.i(TAG, "value <= mProgress.get():" + value + " mProgress:" + mProgress.get());
                    mOffsetY = (mCenterY - mWaveHeight) * value;
                    mLineProgressSweepAngle = value * 360;
                    if (mDisplayTextConverter == null) {
                        throw new IllegalArgumentException("specific value must set display text converter");
                    }
                    mText = mDisplayTextConverter.apply(value);
                } else {
                    Log.i(TAG, "else:" + value + " mProgress:" + mProgress.get());
                    mProgressAnimator.pause();
                }
            }
        });
        mProgressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Completion stops the wave and adds one wave height to the fill, e.g. 420 + 80 =
                // 500 = mCenterY for h = 500, so the baseline reaches the top; stop() ending this
                // animator also lands here.
                if (null != mWaveAnimator) {
                    mWaveAnimator.end();
                    mOffsetY += mWaveHeight;
                    invalidate();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // start() restarts both animators from their beginning, so the fill climbs again from 0 to
        // the current target.
        if (wasRunning) {
            start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the wave paused by onDetachedFromWindow; the progress animator is not touched.
        if (mWaveAnimator != null && mWaveAnimator.isPaused()) {
            mWaveAnimator.resume();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The infinite wave animator is paused so it no longer holds the view while detached.
        if (mWaveAnimator != null && mWaveAnimator.isRunning()) {
            mWaveAnimator.pause();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Radii cascade inward from half the inset width (integer division), e.g. mWidth 460: outer
     * 200, inner 175, mask 170, start dot 170 / 18 ≈ 9.4 with a 3 px white rim, end dot 1.4 times
     * that ≈ 13.2, text size 85.
     */
    private void calculatePositionAndSize() {
        mOutShadowCircleRadius = mWidth / 2 - 30;
        mInnerShadowCircleRadius = mOutShadowCircleRadius - 25;
        mMaskCircleRadius = mInnerShadowCircleRadius - 5;
        mStartCircleRadius = mMaskCircleRadius / 18;
        mStartCircleBgRadius = mStartCircleRadius + 3;
        mEndCircleRadius = mStartCircleRadius + (float) (mStartCircleRadius * 0.4);
        mEndCircleBgRadius = mEndCircleRadius + 3;

        // drawStartPoint reads only left and top, which put the dot at x = ring centre, y = 40,
        // the topmost point of the ring where the arc begins.
        mStartPointPosition = new RectF((mWidth + 40) / 2, 40.0F, (mWidth + 40) / 2, (int) (mHeight - mStartCircleBgRadius));
        //文字大小
        mTextSize = mMaskCircleRadius / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: the shadow bitmap covers the wave, the XOR text composites against both,
        // and ring, dots and tick are drawn on top.
        drawWaveProgress(canvas);
        drawShadowBackground(canvas);
        drawText(canvas);
        //绘制进度条
        drawLineProgress(canvas);
        //画完成标志
        drawTick(canvas);
    }

    /**
     * 绘制进度条
     *
     * @param canvas
     */
    private void drawLineProgress(Canvas canvas) {
        // These bounds give centre (mWidth + 40) / 2 and radius (mWidth - 40) / 2, the same values
        // drawEndPoint computes; -90 starts at the top and a positive sweep runs clockwise.
        RectF ringRectF = new RectF(40, 40, mWidth, mWidth);
        canvas.drawArc(ringRectF, -90, mLineProgressSweepAngle, false, mProgressLinePaint);
        drawStartPoint(canvas);
        drawEndPoint(canvas, mLineProgressSweepAngle);
    }

    private void drawEndPoint(Canvas canvas, float mLineProgressSweepAngle) {
        // No end dot at zero progress.
        if (mLineProgressSweepAngle <= 0) {
            return;
        }
        double progressRadius = (mWidth - 40) / 2.0;
        double progressX = (mWidth + 40) / 2;
        double progressY = (mWidth + 40) / 2;

        // The clockwise-from-top sweep becomes the standard angle 90 - sweep, and y is subtracted
        // because screen y grows downward; e.g. sweep 90 gives angle 0 and the dot at (centre +
        // radius, centre), where a quarter arc ends.
        double progressPositionX = progressX + progressRadius * Math.cos(Math.PI * (90 - mLineProgressSweepAngle) / 180);
        double progressPositionY = progressY - progressRadius * Math.sin(Math.PI * (90 - mLineProgressSweepAngle) / 180);

        // The larger white circle under the coloured one forms a 3 px rim.
        canvas.drawCircle((float) progressPositionX, (float) progressPositionY, mEndCircleBgRadius, mPointBgPaint);
        canvas.drawCircle((float) progressPositionX, (float) progressPositionY, mEndCircleRadius, mPointPaint);
    }

    /**
     * 绘制进度起点
     *
     * @param canvas
     */
    private void drawStartPoint(Canvas canvas) {
        canvas.drawCircle(mStartPointPosition.left, mStartPointPosition.top, mStartCircleBgRadius, mPointBgPaint);
        canvas.drawCircle(mStartPointPosition.left, mStartPointPosition.top, mStartCircleRadius, mPointPaint);
    }

    /**
     * 绘制外围阴影
     *
     * @param canvas
     */
    private void drawShadowBackground(Canvas canvas) {
        canvas.drawBitmap(mBgBitmap, getPaddingLeft(), getPaddingTop(), mPaint);
    }

    /**
     * 绘制波浪进度条
     *
     * @param canvas
     */
    private void drawWaveProgress(Canvas canvas) {
        // The path is rebuilt every frame from the current offsets.
        mPath.reset();
        // Starts one wavelength left of the view shifted by mOffsetX, at baseline mCenterY -
        // mOffsetY, where mOffsetY is how far the fill has risen.
        mPath.moveTo(-mWaveLength + mOffsetX, mCenterY - mOffsetY);
        for (int i = 0; i < mWaveCount; i++) {
            // Each pass adds one wavelength: a half wave bulging up then one bulging down, each
            // mWaveLength / 2 wide; two passes end at x = mWaveLength + mOffsetX, at or past the
            // right edge.
            mPath.rQuadTo(mWaveLength / 4, -mWaveHeight, mWaveLength / 2, 0);
            mPath.rQuadTo(mWaveLength / 4, mWaveHeight, mWaveLength / 2, 0);
        }
        // Closing down to the bottom makes everything below the wave line part of the filled
        // region.
        mPath.lineTo(mWidth, mHeight);
        mPath.lineTo(0, mHeight);
        mPath.close();
        //先绘制白色的波浪路径，再用波浪颜色绘制圆形遮罩
        // 新的Paint要把之前的Xfermode清空
        mPaint.setXfermode(null);
        mPaint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawPath(mPath, mPaint);
        mPaint.setColor(mWaveColor);
        // 只在波浪路径内绘制圆形
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, mMaskCircleRadius, mPaint);

        // Clearing the mode again matters because the shadow and tick bitmaps are later drawn with
        // this same paint.
        mPaint.setXfermode(null);

    }


    /**
     * 绘制文字
     *
     * @param canvas
     */
    protected void drawText(Canvas canvas) {
        //如果进度动画还没有完成就绘制，完成后不需要再绘制。如果动画还没有创建，mProgressAnimator为null，要绘制
        if (mProgressAnimator != null && mProgressAnimator.getAnimatedFraction() == 1) {
            return;
        }
        // 绘制文字
        if (TextUtils.isEmpty(mText)) {
            return;
        }
        mTextPaint.setTextSize(mTextSize);
        float textWidth = mTextPaint.measureText(mText);
        float descent = mTextPaint.getFontMetrics().descent;
        // Centred horizontally on the ring centre; the baseline sits one descent below the
        // vertical centre, 250 + descent for mHeight 460.
        canvas.drawText(mText, (mWidth + 40) / 2 - textWidth / 2, (mHeight + 40) / 2 + descent, mTextPaint);
    }

    /**
     * Same drawing as drawText but gated on the stored mProgress instead of the animator fraction,
     * matching progress applied directly by smoothValueProgress.
     */
    protected void drawTextNoAnimator(Canvas canvas) {
        //如果进度完成后不绘制
        if (mProgress.get() >= 1) {
            return;
        }
        if (TextUtils.isEmpty(mText)) {
            return;
        }
        mTextPaint.setTextSize(mTextSize);
        float textWidth = mTextPaint.measureText(mText);
        float descent = mTextPaint.getFontMetrics().descent;
        canvas.drawText(mText, (mWidth + 40) / 2 - textWidth / 2, (mHeight + 40) / 2 + descent, mTextPaint);
    }

    protected void drawTick(Canvas canvas) {
        // The tick appears once the animator fraction reaches 1, the same moment drawText stops
        // drawing the label; with no animator yet both are drawn.
        if (mProgressAnimator != null && mProgressAnimator.getAnimatedFraction() < 1) {
            return;
        }
        if (mCompleteTickBitmap == null) {
            // Loaded lazily and cached; non-bitmap drawables are sized from the view, so this
            // needs the view's final size.
            mCompleteTickBitmap = drawableToBitmap(R.drawable.common_complete_tick);
        }
        int top = getHeight() / 2 - mCompleteTickBitmap.getHeight() / 2;
        int left = getWidth() / 2 - mCompleteTickBitmap.getWidth() / 2;

        canvas.drawBitmap(mCompleteTickBitmap, left, top, mPaint);
    }

    protected void drawTickNoAnimator(Canvas canvas) {
        if (mProgress.get() < 1) {
            return;
        }
        if (mCompleteTickBitmap == null) {
            mCompleteTickBitmap = drawableToBitmap(R.drawable.common_complete_tick);
        }
        int top = getHeight() / 2 - mCompleteTickBitmap.getHeight() / 2;
        int left = getWidth() / 2 - mCompleteTickBitmap.getWidth() / 2;
        canvas.drawBitmap(mCompleteTickBitmap, left, top, mPaint);
    }

    /**
     * Non-EXACTLY modes request the inset size plus padding, which is only the padding before the
     * first onSizeChanged; the result is always square, using the smaller side, or the non-zero
     * side when one is zero.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            width = widthSpecSize;
        } else {
            width = mWidth + getPaddingLeft() + getPaddingRight();
            if (widthSpecMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSpecSize);
            }
        }
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSpecSize;
        } else {
            height = mHeight + getPaddingTop() + getPaddingBottom();
            if (heightSpecMode == MeasureSpec.AT_MOST) {
                if (height == 0 || heightSpecSize == 0) {
                    // Example: width EXACTLY 600, height AT_MOST 800 before layout, no padding:
                    // height computes to 0, so this takes 800, and the square becomes 600 × 600.
                    height = heightSpecSize == 0 ? height : heightSpecSize;
                } else {
                    height = Math.min(height, heightSpecSize);
                }

            }
        }
        if (width == 0 || height == 0) {
            int size = width == 0 ? height : width;
            setMeasuredDimension(size, size);
            return;
        }

        int smallSide = Math.min(width, height);
        setMeasuredDimension(smallSide, smallSide);
    }


    public float getProgress() {
        return mProgress.get();
    }

    /**
     * 通过数值设置进度显示
     *
     * @param progress
     */
    public void setWaveProgress(ObservableField<Float> progress) {
        // Out-of-range values are ignored, not clamped.
        if (progress.get() < 0 || progress.get() > 1) {
            return;
        }
        mProgress.set(progress.get());
        // A paused animator is resumed through the main-looper handler; a running one picks up the
        // new target on its next update, and an unstarted one only keeps the value.
        if (null != mProgressAnimator && mProgressAnimator.isPaused()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressAnimator.resume();
                }
            });
        }
    }

    /**
     * 设置进度比例
     *
     * @param progress 0-1之间的进度
     */
    protected void smoothValueProgress(ObservableField<Float> progress) {
        // Applies progress immediately without animation, setting fill, arc and text together.
        if (progress.get() < 0 || progress.get() > 1) {
            return;
        }
        if (progress.get() == 1) {
            mOffsetY = mWaveHeight;
        }
        mProgress.set(progress.get());
        mOffsetY = (mCenterY - mWaveHeight) * mProgress.get();
        // At 1 the fill gets the extra wave height as in onAnimationEnd, e.g. 420 + 80 = 500 =
        // mCenterY, putting the baseline at the top.
        if (progress.get() == 1) {
            mOffsetY += mWaveHeight;
        }
        mLineProgressSweepAngle = mProgress.get() * 360;
        // Same converter requirement as the progress animator; this throws before text is updated
        // or invalidate is called.
        if (mDisplayTextConverter == null) {
            throw new IllegalArgumentException("specific value must set display text converter");
        }
        mText = mDisplayTextConverter.apply(mProgress.get());
        invalidate();
    }


    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }


    public void setProgressStatus(ObservableBoolean progressStatus) {
        boolean isStart = progressStatus.get();
        if (isStart) {
            start();
        }
    }

    public void setRingProgressColor(ObservableInt curRingProgressColor) {
        mRingProgressColor = curRingProgressColor.get();
        mProgressLinePaint.setColor(mRingProgressColor);
        mPointPaint.setColor(mRingProgressColor);
        invalidate();
    }


    /**
     * 进度条的显示文本格式
     */
    enum TextDisplayType {
        percentage, //百分比
        specific; // 具体的数值

        /**
         * 2 maps to specific; 1 and every other value fall back to percentage.
         */
        public static TextDisplayType getType(int i) {
            switch (i) {
                case 1:
                    return percentage;
                case 2:
                    return specific;
                default:
                    return percentage;
            }
        }
    }


    public interface DisplayValueConverter {
        String apply(float value);
    }

    public class PercentageConverter implements DisplayValueConverter {
        @Override
        public String apply(float value) {
            // Truncates toward zero: 0.567 gives "56%", 1 gives "100%".
            return (int) (value * 100) + "%";
        }
    }

    /**
     * Needed before any progress update when the display type is specific or the view was created
     * without attributes.
     */
    public void setDisplayTextConverter(DisplayValueConverter displayTextConverter) {
        this.mDisplayTextConverter = displayTextConverter;
    }

    /**
     * 自定义的drawable to bitmap 添加了控件自适应的宽高
     *
     * @param resId drawable 的id
     * @return drawable 资源的Bitmap 形式
     */
    public Bitmap drawableToBitmap(int resId) {
        // Bitmap drawables are returned at their own size, not scaled to the view.
        Drawable drawable = getResources().getDrawable(resId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Other drawables are rasterized at two thirds of the view's current size, e.g. 400 × 400
        // for a 600 px view.
        int width = getWidth() * 2 / 3;
        int height = getHeight() * 2 / 3;

        //自己重新构建的bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

}
