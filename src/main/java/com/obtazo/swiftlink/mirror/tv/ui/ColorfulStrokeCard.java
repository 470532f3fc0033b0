/*
 * Lays out child views in a column or a row inside a rounded card, then paints the card's border
 * and background before the children. The border becomes a glowing stroke in mShaderColor, and the
 * frame grows outward when the card is selected. onMeasure sizes the children and works out the
 * shrink margin (changeSizeWidth/Height), a centring offset and a scaled background bitmap.
 * onLayout places the children inside that frame, and dispatchDraw draws the frame at the size
 * given by mShowSize. Focus changes call setSelected, which either snaps mShowSize between 1 and 0
 * or runs one of two 150 ms animators, depending on a switch shared by all instances. Centre and
 * enter keys and touches become clicks only when released within 500 ms of the press.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import com.obtazo.swiftlink.mirror.tv.R;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ColorfulStrokeCard extends ViewGroup {
  //外框的弧度
  private int mRadius = 20;
  //外框扩展值
  private int mOutRadius = 10;
  //画笔
  private Paint mPaint;
  //渐变起始颜色
  private int mBackgroundColorStart = 0xff24202c;
  //渐变终点颜色
  private int mBackgroundColorEnd = 0xff0d0916;
  //外框
  private RectF mOutsideRect;
  /**
   * How far the selected stroke rect extends past the background fill on each side, so 2 leaves a
   * 2 px ring of mShaderColor around the fill.
   */
  private int mStrokeWidth = 2;
  private int mShaderColor = 0xff01e3fb;
  /**
   * Border colour and ring width used when the card is neither selected nor alwaysFocus, and
   * transparent mode is off.
   */
  private int mUnselectStrokeColor = 0xff554d5e;
  private int mUnselectStrokeWidth = 1;
  /**
   * Fraction of the content size kept when unselected and zoomBySize is on; 0.95 leaves 5% to be
   * split over the two sides in onMeasure.
   */
  private float UnselectSize = 0.95f;
  //背景贴图id
  private int bgImgId = 0;
  //背景贴图
  private Bitmap bgBitmap = null;
  //背景贴图原图
  private Bitmap bgSourceBitmap = null;
  //布局方向 (1 = 竖直, 2 = 水平)
  private int orientation = 1;
  //始终为焦点状态
  private boolean alwaysFocus = false;
  //自动居中
  private boolean centerInOrientation = false;
  /**
   * Static, so openAnimator and closeAnimator switch animation for every card at once; only
   * setSelected reads it.
   */
  private static boolean isOpenAnimator = false;
  /**
   * When true, onMeasure recomputes changeSizeWidth and changeSizeHeight from the content size,
   * replacing the attribute values.
   */
  private boolean zoomBySize = true;
  /**
   * Distance per side by which the frame shrinks at mShowSize 1; onMeasure also reserves it around
   * the content on both sides.
   */
  private int changeSizeHeight = 20;
  private int changeSizeWidth = 20;
  /**
   * Honoured only for a row (orientation 2) holding exactly two or three children.
   */
  private boolean stepAside = false;
  /**
   * When true, an unselected card draws neither border nor fill.
   */
  private boolean useTransparentBgUnselect = false;
  //子控件起始点
  private int centerStartPoint = 0;
  /**
   * Runs from 0 to 1, and its listener sets mShowSize to 1 minus the value, so the frame grows to
   * full size over 150 ms.
   */
  private ValueAnimator mSelectValueAnimator = ValueAnimator.ofFloat(0, 1);
  /**
   * Runs from 1 to 0, the reverse of mSelectValueAnimator, so mShowSize climbs back to 1 and the
   * frame shrinks.
   */
  private ValueAnimator mUnselectValueAnimator = ValueAnimator.ofFloat(1, 0);
  /**
   * 1 is the shrunken unselected frame and 0 the full selected frame; dispatchDraw scales the
   * changeSize inset by it.
   */
  private float mShowSize = 1;
  private int RValue = 0;
  /**
   * Both shaders are rebuilt on every dispatchDraw, and each field only holds the last one handed
   * to mPaint.
   */
  private LinearGradient linearGradient = null;
  private BitmapShader mBitmapShader = null;
  /**
   * Scratch field that onLayout overwrites for each child it places.
   */
  ViewGroup.MarginLayoutParams lp = null;

  /**
   * Skips initAttr, so this form keeps every field default.
   */
  public ColorfulStrokeCard(Context context) {
    super(context);
    init();
  }

  /**
   * initAttr must run before init, because init reads alwaysFocus and bgImgId.
   */
  public ColorfulStrokeCard(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttr(context, attrs);
    init();
  }

  public ColorfulStrokeCard(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAttr(context, attrs);
    init();
  }

  /**
   * Copies XML attributes over the field defaults. The colour and radius attributes fall back to
   * the current field values, and the rest fall back to fixed literals. getDimension returns
   * pixels as a float, which the casts truncate. If a read throws, the stack trace is printed and
   * the fields not yet read keep their defaults.
   */
  private void initAttr(Context context, AttributeSet attrs) {
    if (attrs != null) {
      try {
        // The 20 defaults for changeSize are raw pixels.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ColorfulStrokeCard);
        mBackgroundColorStart = array.getColor(R.styleable.ColorfulStrokeCard_csc_background_color_start, mBackgroundColorStart);
        mBackgroundColorEnd = array.getColor(R.styleable.ColorfulStrokeCard_csc_background_color_end, mBackgroundColorEnd);
        mShaderColor = array.getColor(R.styleable.ColorfulStrokeCard_csc_shader_color, mShaderColor);
        mOutRadius = (int) array.getDimension(R.styleable.ColorfulStrokeCard_csc_out_radius, mOutRadius);
        mStrokeWidth = (int) array.getDimension(R.styleable.ColorfulStrokeCard_csc_stroke_width, mStrokeWidth);
        mRadius = (int) array.getDimension(R.styleable.ColorfulStrokeCard_csc_radius, mRadius);
        // 0 means no background image, which init checks for.
        bgImgId = array.getResourceId(R.styleable.ColorfulStrokeCard_csc_background_image, 0);
        // 1 stacks children vertically; other values take the row branches in onMeasure and
        // onLayout.
        orientation = array.getInt(R.styleable.ColorfulStrokeCard_csc_orientation, 1);
        alwaysFocus = array.getBoolean(R.styleable.ColorfulStrokeCard_csc_always_focus, false);
        centerInOrientation = array.getBoolean(R.styleable.ColorfulStrokeCard_csc_center_in_orientation, false);
        zoomBySize = array.getBoolean(R.styleable.ColorfulStrokeCard_csc_zoom_by_size, true);
        changeSizeHeight = (int) array.getDimension(R.styleable.ColorfulStrokeCard_csc_zoom_height, 20);
        changeSizeWidth = (int) array.getDimension(R.styleable.ColorfulStrokeCard_csc_zoom_width, 20);
        stepAside = array.getBoolean(R.styleable.ColorfulStrokeCard_csc_step_aside, false);
        useTransparentBgUnselect = array.getBoolean(R.styleable.ColorfulStrokeCard_csc_transparent_unselected, false);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void init() {
    mPaint = new Paint();
    mPaint.setAntiAlias(true);

    // Drawing goes through a software layer, which the BlurMaskFilter glow in dispatchDraw draws
    // into.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    mSelectValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        RValue = (int) ((Float) animation.getAnimatedValue() * mOutRadius);
        // For the select animator the value rises from 0 to 1, so mShowSize falls from 1 to 0, and
        // invalidate redraws the frame at each step.
        mShowSize = 1 - (Float) animation.getAnimatedValue();
        invalidate();
      }
    });
    mSelectValueAnimator.setDuration(150);
    mUnselectValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        RValue = (int) ((Float) animation.getAnimatedValue() * mOutRadius);
        mShowSize = 1 - (Float) animation.getAnimatedValue();
        invalidate();
      }
    });
    mUnselectValueAnimator.setDuration(150);

    // alwaysFocus starts at full size; onFocusChanged then leaves selection alone.
    if (alwaysFocus) {
      mShowSize = 0;
    }

    if (bgImgId != 0) {
      // Decoded once at its own resolution; bgBitmap points at the same object until onMeasure
      // replaces it with a scaled copy.
      bgSourceBitmap = BitmapFactory.decodeResource (getResources(), bgImgId);
      bgBitmap = bgSourceBitmap;
    }

    // Also focusable in touch mode, so the requestFocus in performClick can succeed while the
    // device is in touch mode.
    setFocusable(true);
    setFocusableInTouchMode(true);
    setClickable(true);
  }

  /**
   * Builds a filtered copy scaled to newWidth by newHeight; for example, a 100x50 source scaled to
   * 300x150 uses factors 3 and 3. Each call scales from the bitmap passed in, so onMeasure passes
   * bgSourceBitmap rather than an earlier result.
   */
  private static Bitmap scaleBitmap(float newWidth, float newHeight, Bitmap bitmap) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    Matrix matrix = new Matrix();
    float scaleW = newWidth / w;
    float scaleH = newHeight / h;
    matrix.postScale(scaleW, scaleH);
    return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
  }

  /**
   * Paints a rect in the stroke colour, then the background fill inset by the stroke width on top
   * of it, which leaves a ring; the children come last. It needs the mOutsideRect that onMeasure
   * creates, so it can't run before the first measure.
   */
  @Override
  protected void dispatchDraw(Canvas canvas) {
    // The inset per side is changeSize minus the truncated changeSize*(1-mShowSize), plus
    // mOutRadius. With changeSizeWidth 20 and mOutRadius 10 it is 30 unselected (mShowSize 1), 20
    // at 0.5 and 10 when selected (0).
    mOutsideRect.left = changeSizeWidth - (int) (changeSizeWidth * (1 - mShowSize)) + mOutRadius;
    mOutsideRect.top = changeSizeHeight - (int) (changeSizeHeight * (1 - mShowSize)) + mOutRadius;
    mOutsideRect.right = getMeasuredWidth() - mOutRadius - (changeSizeWidth - (int) (changeSizeWidth * (1 - mShowSize)));
    mOutsideRect.bottom = getMeasuredHeight() - mOutRadius - (changeSizeHeight - (int) (changeSizeHeight * (1 - mShowSize)));
    // The selected frame grows by mStrokeWidth and fills in mShaderColor with a SOLID blur glow,
    // then shrinks back so that the fill below covers everything except the ring.
    if (isSelected() || alwaysFocus) {
      mPaint.setColor(mShaderColor);
      mOutsideRect.top -= mStrokeWidth;
      mOutsideRect.left -= mStrokeWidth;
      mOutsideRect.right += mStrokeWidth;
      mOutsideRect.bottom += mStrokeWidth;

      // A blur radius of mOutRadius-3 keeps the glow inside the mOutRadius margin; at 3 or less
      // the stroke is drawn without a glow.
      if (mOutRadius > 3) {
        mPaint.setMaskFilter(new BlurMaskFilter(mOutRadius - 3, BlurMaskFilter.Blur.SOLID));
      }
      canvas.drawRoundRect(mOutsideRect, mRadius, mRadius, mPaint);
      // Cleared so that the background fill is not blurred.
      mPaint.setMaskFilter(null);
      mOutsideRect.top += mStrokeWidth;
      mOutsideRect.left += mStrokeWidth;
      mOutsideRect.right -= mStrokeWidth;
      mOutsideRect.bottom -= mStrokeWidth;
    } else {
      mPaint.setColor(mUnselectStrokeColor);
      mOutsideRect.top -= mUnselectStrokeWidth;
      mOutsideRect.left -= mUnselectStrokeWidth;
      mOutsideRect.right += mUnselectStrokeWidth;
      mOutsideRect.bottom += mUnselectStrokeWidth;

      //如果使用透明背景，setBackgroundColor(0)
      if (useTransparentBgUnselect) {
        setBackgroundColor(0);
      }
      else {
        canvas.drawRoundRect(mOutsideRect, mRadius, mRadius, mPaint);
      }


      mOutsideRect.top += mUnselectStrokeWidth;
      mOutsideRect.left += mUnselectStrokeWidth;
      mOutsideRect.right -= mUnselectStrokeWidth;
      mOutsideRect.bottom -= mUnselectStrokeWidth;
    }
    // The fill is skipped only for an unselected card in transparent mode.
    if (!useTransparentBgUnselect || isSelected() || alwaysFocus) {
      if (bgBitmap != null) {
        // When scaling succeeded, the bitmap matches the measured size, so the shader maps it one
        // to one onto view coordinates and the rounded rect shows its inset part; CLAMP repeats
        // edge pixels beyond the bitmap.
        mBitmapShader = new BitmapShader(bgBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mBitmapShader);
      } else {
        // The horizontal gradient spans the current rect, so it stretches with the frame as
        // mShowSize changes.
        linearGradient =
                new LinearGradient(mOutsideRect.left, 0, mOutsideRect.right, 0,
                        mBackgroundColorStart, mBackgroundColorEnd, Shader.TileMode.MIRROR);
        mPaint.setShader(linearGradient);
      }
      canvas.drawRoundRect(mOutsideRect, mRadius, mRadius, mPaint);
    }
    // Removing the shader lets the next border draw use the plain colour.
    mPaint.setShader(null);
    super.dispatchDraw(canvas);
  }

  /**
   * Children always get MarginLayoutParams, which onMeasure and onLayout cast to without checking.
   */
  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  @Override
  protected LayoutParams generateLayoutParams(LayoutParams p) {
    return new MarginLayoutParams(p);
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new MarginLayoutParams(getContext(), attrs);
  }

  public int getOutRadius() {
    return mOutRadius;
  }

  public int getRadius() {
    return mRadius;
  }

  public int getShaderColor() {
    return mShaderColor;
  }

  public float getUnselectSize() {
    return UnselectSize;
  }

  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    if (alwaysFocus) {
      return;
    }
    if (gainFocus) {
      setSelected(true);
    } else {
      setSelected(false);
    }
  }

  /**
   * Press state shared by the key and touch handlers: isDown marks a press in progress and time
   * holds when it began.
   */
  private boolean isDown = false;
  private long time = 0L;
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
      if(event.getAction() == KeyEvent.ACTION_DOWN){
        isDown = true;
        time = System.currentTimeMillis();
      }
      if(event.getAction() == KeyEvent.ACTION_UP && isDown){
        isDown = false;
        long upTime = System.currentTimeMillis();
        if(upTime -time > 500){
          return true;
        }
        callOnClick();
      }
    }
    return false;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
      if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
          if(event.getAction() == KeyEvent.ACTION_DOWN){
              // Key auto-repeat sends more ACTION_DOWN events, and only the first one sets time,
              // so a held key is timed from the real press.
              if(!isDown){
                  time = System.currentTimeMillis();
              }
              isDown = true;

          }

          if(event.getAction() == KeyEvent.ACTION_UP && isDown){
              isDown = false;
              long upTime = System.currentTimeMillis();
              if(upTime -time > 500){
                  return true;
              }
              callOnClick();
          }
      }
    return false;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // super.onMeasure runs first. The final size is only set at the end, and the bitmap scaling
    // below uses that final size.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The spec sizes are used below whatever the mode is, including for centring and for the
    // EXACTLY result.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
    int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

    //view在wrap_content 或者ledash包裹情况下使用
    int contentWidth = 0;
    int contentHeight = 0;

    final int size = getChildCount();
    for (int i = 0; i < size; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      int origin = child.getLayoutParams().width;
      MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
      if(modeWidth == MeasureSpec.EXACTLY ||modeWidth == MeasureSpec.EXACTLY){
         // When the width is EXACTLY, the child width spec becomes exact, and the height spec too
         // when the height is EXACTLY: parent size minus mOutRadius, mRadius and margins. For
         // example, 300 - 10 - 20 - 5 - 5 = 260.
         widthMeasureSpec = MeasureSpec.makeMeasureSpec(width - mOutRadius - mRadius - params.rightMargin - params.leftMargin, MeasureSpec.EXACTLY);
         if (modeHeight == MeasureSpec.EXACTLY) {
           heightMeasureSpec = MeasureSpec.makeMeasureSpec(height - mOutRadius - mRadius - params.topMargin - params.bottomMargin, MeasureSpec.EXACTLY);
         }
      }
      // measureChild removes only padding; the margins were already taken out of the exact spec
      // above.
      measureChild(child, widthMeasureSpec, heightMeasureSpec);
      // A child's minimum size counts even if it measured smaller, and margins are added so that
      // the totals include them.
      int mh = Math.max(child.getMeasuredHeight(), child.getMinimumHeight()) + params.topMargin + params.bottomMargin;
      int mw = Math.max(child.getMeasuredWidth(), child.getMinimumWidth()) + params.leftMargin + params.rightMargin;
      // In a column the heights add up and the width is the widest child; in a row the widths add
      // up and the height is the tallest. For example, two 100x40 children with 5 px margins give
      // 110x100 as a column.
      if (orientation == 1) {
        contentHeight = contentHeight + mh;
        contentWidth = Math.max(mw,contentWidth);
      } else {
        contentHeight = Math.max(contentHeight, mh);
        contentWidth = contentWidth + mw;
      }
    }
    // With content 200x100 and UnselectSize 0.95, the width gives (int)(200*0.05)/2 = 5 and the
    // height (int)(100*0.05)/2 = 2; the smaller value, 2, is used for both so the frame shrinks
    // evenly on all sides.
    if (zoomBySize) {
      changeSizeWidth = (int) (contentWidth * (1 - UnselectSize)) / 2;
      changeSizeHeight = (int) (contentHeight * (1 - UnselectSize)) / 2;

      changeSizeWidth = Math.min(changeSizeHeight, changeSizeWidth);
      changeSizeHeight = changeSizeWidth;
    }
    // The shrink margin is reserved on both sides, so the unselected frame shrinks into empty
    // space instead of over the children.
    contentHeight += 2 * changeSizeHeight;
    contentWidth += 2 * changeSizeWidth;

    //防止挡住控件
    int headSize = 2*mOutRadius+mRadius;
    int touchWidth = contentWidth+headSize;
    int touchHeight = contentHeight+headSize;

    // Centres the content along the stacking axis when there is spare room; for example, height
    // 300 and touchHeight 144 give (300-144)/2 = 78. Otherwise the offset keeps its previous
    // value, which starts at 0.
    if(centerInOrientation){
      if(orientation == 1&& touchHeight<height){
        centerStartPoint = (height - touchHeight)/2;
      }
      if(orientation == 2 && touchWidth <width){
        centerStartPoint = (width - touchWidth)/2;
      }
    }

    /*
    如果是wrap_content设置为我们计算的值
    否则：直接设置为父容器计算的值
    */
    
    if (bgBitmap != null) {
      try {
        // Each measure pass scales the decoded source bitmap to the final measured size.
        bgBitmap = scaleBitmap((float) ((modeWidth == MeasureSpec.EXACTLY) ? width : touchWidth),
                (float) ((modeHeight == MeasureSpec.EXACTLY) ? height : touchHeight), bgSourceBitmap);
      }
      catch (Exception e) {
        // On failure, bgBitmap keeps its earlier value: either the unscaled source or the last
        // scaled copy.
        e.printStackTrace();
      }
    }
    // EXACTLY takes the parent's size, while the other modes take the computed size even if it
    // exceeds an AT_MOST limit.
    setMeasuredDimension((modeWidth == MeasureSpec.EXACTLY) ? width : touchWidth,
            (modeHeight == MeasureSpec.EXACTLY) ? height : touchHeight);
    // Recreated at full size on each pass; dispatchDraw rewrites all four edges before drawing.
    mOutsideRect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    final int count = getChildCount();
    int curWidth, curHeight, curLeft, curTop;
    int whiteWidth = 0, whiteHeight = 0;
    //使用该变量记录顶部长度
    int hasUsedTop = centerStartPoint;
    //使用该变量记录左侧宽度
    int hasUsedLeft = centerStartPoint;

    //进行让步 + 两侧
    if (stepAside && (orientation == 2)) {
      //两个让步
      if(getChildCount() == 2){
        View child1 = getChildAt(0);
        lp = (MarginLayoutParams) child1.getLayoutParams();
        curHeight = child1.getMeasuredHeight();
        curWidth = child1.getMeasuredWidth();
        // hasUsedTop is reused here as this child's vertical centring gap, ignoring
        // centerStartPoint. For example, height 144, no margins, mOutRadius 10, mRadius 20,
        // changeSize 2 and a child 40 tall give (144-84)/2 = 30.
        hasUsedTop = (getMeasuredHeight()
                - (lp.topMargin + lp.bottomMargin + mOutRadius * 2 + mRadius + changeSizeHeight * 2
                + curHeight)) / 2;

        // Continuing the example, top = 0+10+10+2+30 = 52.
        curTop = lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + hasUsedTop;
        curLeft = mOutRadius + lp.leftMargin + mRadius / 2 + changeSizeWidth;

        child1.layout(curLeft , curTop, curLeft + curWidth,
                curTop + curHeight);

        View child2 = getChildAt(1);
        lp = (MarginLayoutParams) child2.getLayoutParams();

        curHeight = child2.getMeasuredHeight();
        curWidth = child2.getMeasuredWidth();
        hasUsedTop = (getMeasuredHeight()
                - (lp.topMargin + lp.bottomMargin + mOutRadius * 2 + mRadius + changeSizeHeight * 2
                + curHeight)) / 2;

        // The right edge sits mOutRadius + mRadius/2 + changeSizeWidth + rightMargin in from the
        // card's right side.
        curLeft = getMeasuredWidth() - mOutRadius - mRadius / 2 - changeSizeWidth - lp.rightMargin - curWidth;
        curTop = lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + hasUsedTop;

        child2.layout( curLeft , curTop, getMeasuredWidth() - mOutRadius - mRadius / 2 - changeSizeWidth - lp.rightMargin,
                lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + hasUsedTop + curHeight);
        return;
      }
      else if (getChildCount() == 3){
        View child1 = getChildAt(0);
        View child2 = getChildAt(1);
        View child3 = getChildAt(2);

        lp = (MarginLayoutParams) child1.getLayoutParams();
        curHeight = child1.getMeasuredHeight();
        curWidth = child1.getMeasuredWidth();
        hasUsedTop = (getMeasuredHeight()
                - (lp.topMargin + lp.bottomMargin + mOutRadius * 2 + mRadius + changeSizeHeight * 2
                + curHeight)) / 2;

        curTop = lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + hasUsedTop;
        curLeft = mOutRadius + lp.leftMargin + mRadius / 2 + changeSizeWidth;
        child1.layout(curLeft , curTop, curLeft + curWidth,
                curTop + curHeight);

        // The third child is placed before the middle one so that its left edge is known.
        lp = (MarginLayoutParams) child3.getLayoutParams();

        curHeight = child3.getMeasuredHeight();
        curWidth = child3.getMeasuredWidth();
        hasUsedTop = (getMeasuredHeight()
                - (lp.topMargin + lp.bottomMargin + mOutRadius * 2 + mRadius + changeSizeHeight * 2
                + curHeight)) / 2;

        curLeft = getMeasuredWidth() - mOutRadius - mRadius / 2 - changeSizeWidth - lp.rightMargin - curWidth;
        curTop = lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + hasUsedTop;

        child3.layout( curLeft , curTop, getMeasuredWidth() - mOutRadius - mRadius / 2 - changeSizeWidth - lp.rightMargin,
                lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + hasUsedTop + curHeight);

        // whiteWidth becomes the third child's left edge minus its left margin, which is the right
        // limit for the middle child.
        whiteWidth = getMeasuredWidth() - mOutRadius - mRadius / 2 - changeSizeWidth - lp.rightMargin - curWidth - lp.leftMargin;

        lp = (MarginLayoutParams) child2.getLayoutParams();

        curHeight = child2.getMeasuredHeight();
        curWidth = child2.getMeasuredWidth();
        hasUsedTop = (getMeasuredHeight()
                - (lp.topMargin + lp.bottomMargin + mOutRadius * 2 + mRadius + changeSizeHeight * 2
                + curHeight)) / 2;

        // The middle child is right-aligned against that limit, so it sits just before the third
        // child rather than centred.
        curLeft = whiteWidth - lp.rightMargin - curWidth ;
        curTop = lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + hasUsedTop;
        child2.layout( curLeft , curTop, whiteWidth - lp.rightMargin,
                lp.topMargin + mOutRadius + mRadius / 2 + changeSizeHeight + hasUsedTop + curHeight);
        return;
      }
    }
    for (int i = 0; i < count; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }

      lp = (MarginLayoutParams) child.getLayoutParams();

      curHeight = child.getMeasuredHeight();
      curWidth = child.getMeasuredWidth();

      // In a column, each child is centred horizontally with its own gap and stacked downward from
      // centerStartPoint. INVISIBLE children are not laid out, but hasUsedTop still advances past
      // them.
      if (orientation == 1) {
        //计算水平居中偏移（空白长度的一半）
        whiteWidth = (getMeasuredWidth()
                - (lp.leftMargin + lp.rightMargin + mOutRadius * 2 + mRadius + changeSizeWidth * 2
                + curWidth)) / 2;

        if(child.getVisibility() == View.VISIBLE){
          // For example, width 244, a child 110 wide with no margins, mOutRadius 10, mRadius 20
          // and changeSize 2 give a gap of (244-154)/2 = 45 and left = 10+0+10+45+2 = 67, leaving
          // 67 on the right too.
          curTop = lp.topMargin + mOutRadius + mRadius / 2 + hasUsedTop + changeSizeHeight;
          curLeft = mOutRadius + lp.leftMargin + mRadius / 2 + whiteWidth + changeSizeWidth;

          child.layout(curLeft, curTop, curLeft + curWidth, curTop + curHeight);
        }
        hasUsedTop += (curHeight + lp.topMargin + lp.bottomMargin);
      } else {
        //计算竖直居中偏移（空白高度的一半）
        whiteHeight = (getMeasuredHeight()
                - (lp.topMargin + lp.bottomMargin + mOutRadius * 2 + mRadius + changeSizeHeight * 2
                + curHeight)) / 2;

        //如果该控件可见才进行绘制
        if(child.getVisibility() == View.VISIBLE){
          // A row mirrors the column case: each child is centred vertically, and hasUsedLeft packs
          // the left edges from centerStartPoint.
          curTop = lp.topMargin + mOutRadius + mRadius / 2  + changeSizeHeight + whiteHeight;
          curLeft = hasUsedLeft + lp.leftMargin + mOutRadius + mRadius / 2 + changeSizeWidth;

          child.layout(curLeft, curTop, curLeft + curWidth, curTop + curHeight);
        }
        hasUsedLeft += (curWidth + lp.leftMargin + lp.rightMargin);
      }
    }
  }


  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if(event.getAction() == KeyEvent.ACTION_DOWN){
      isDown = true;
      time = System.currentTimeMillis();
    }
    if(event.getAction() == KeyEvent.ACTION_UP && isDown){
      isDown = false;
      long upTime = System.currentTimeMillis();
      if(upTime -time > 500){
        return true;
      }
      callOnClick();
    }
    return true;
  }

  @Override
  public boolean performClick(){
    requestFocus();
    return true;
  }

  /**
   * Affects every card's next setSelected; animations already running are not stopped.
   */
  public static void closeAnimator() {
    isOpenAnimator = false;
  }


  public static void openAnimator() {
    isOpenAnimator = true;
  }

  /**
   * The new value is read by the next measure, layout, draw or animator update; nothing here
   * starts one.
   */
  public void setOutRadius(int mOutRadius) {
    this.mOutRadius = mOutRadius;
  }

  public void setRadius(int mRadius) {
    this.mRadius = mRadius;
  }

  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);
    if (selected) {
      if (isOpenAnimator) {
        startSelectAnimator();
      } else {
        mShowSize = 0;
        invalidate();
      }
    } else {
      if (isOpenAnimator) {
        startUnSelectAnimator();
      } else {
        mShowSize = 1;
        invalidate();
      }
    }
  }

  public void setShaderColor(int mShaderColor) {
    this.mShaderColor = mShaderColor;
  }

  /**
   * Takes effect only when zoomBySize is on, at the next onMeasure.
   */
  public void setUnselectSize(float unselectSize) {
    UnselectSize = unselectSize;
  }

  /**
   * Cancelling the opposite animator first stops two listeners from writing mShowSize at once.
   * start begins from the animator's first value, so a card caught mid-shrink jumps to full shrink
   * before it grows.
   */
  public void startSelectAnimator() {
    mUnselectValueAnimator.cancel();
    mSelectValueAnimator.start();
  }

  public void startUnSelectAnimator() {
    mSelectValueAnimator.cancel();
    mUnselectValueAnimator.start();
  }

  /**
   * Leaves mShowSize wherever the animations stopped.
   */
  public void stopAllAnimator() {
    mSelectValueAnimator.cancel();
    mUnselectValueAnimator.cancel();
  }
}
