/*
 * Keeps the bubble styling for a BubbleLayout view and turns it into a BubbleDrawable background
 * plus padding. Attributes or setters fill the fields. updateBubble then finds the target view,
 * either from the held reference or by id among the ancestors. When the direction is Auto, it
 * compares screen rectangles to choose the arrow side, then reserves arrowHeight of padding on
 * that side. When asked, it also pushes every field into the shared drawable and sets it as the
 * background. Setters only store values, so callers must call redraw afterwards; a layout change
 * on the target also triggers redraw.
 */
package com.cpiz.android.bubbleview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import app.util.UiUtil;

/**
 * Bubble样式代理，负责属性管理、设置、计算、绘制，被持有的View完全不用关心如何绘制，有“外交部”的范儿
 */

class BubbleDelegate {
    /**
     * The host view and the same object cast to BubbleLayout; both are set by initFromAttributes,
     * which must run before any method that touches them.
     */
    private View bubbleView;
    private BubbleLayout bubbleLayout;
    /**
     * One drawable instance is reconfigured on every full update rather than recreated.
     */
    private BubbleDrawable bubbleDrawable = new BubbleDrawable();
    /**
     * Requested direction; Auto asks updateBubble to choose one from the target position.
     */
    private BubbleStyle.ArrowDirection arrowDirection = BubbleStyle.ArrowDirection.Auto;
    /**
     * Direction actually applied by the last updateBubble; it decides which side gets padding and
     * what the drawable draws.
     */
    private BubbleStyle.ArrowDirection currentArrowDirection = BubbleStyle.ArrowDirection.None;
    private BubbleStyle.ArrowPosPolicy arrowPosPolicy = BubbleStyle.ArrowPosPolicy.TargetCenter;
    /**
     * Weak reference, so the bubble does not keep the target view from being garbage collected;
     * null when no target is attached.
     */
    private WeakReference<View> targetViewRef = null;
    /**
     * Resource id of the target, 0 meaning none; used to look the target up lazily when no
     * reference is held.
     */
    private int arrowToId = 0;
    private float arrowHeight = 0;
    private float arrowWidth = 0;
    private float arrowPosDelta = 0;
    private float cornerTopLeftRadius = 0;
    private float cornerTopRightRadius = 0;
    private float cornerBottomLeftRadius = 0;
    private float cornerBottomRightRadius = 0;
    /**
     * Extra padding added on the arrow side, kept so the padding getters can subtract it and
     * report the padding without the arrow.
     */
    private int paddingLeftOffset = 0;
    private int paddingTopOffset = 0;
    private int paddingRightOffset = 0;
    private int paddingBottomOffset = 0;
    private int fillColor = 0xCC000000;
    private int borderColor = 0xFFFFFFFF;
    private float borderWidth = 0;
    private float fillPadding = 0;

    /**
     * Casting view to BubbleLayout throws if the host is another kind of view. With null attrs the
     * field defaults stay. The final updateBubble passes false, so only padding is applied here,
     * not the background.
     */
    void initFromAttributes(View view, Context context, AttributeSet attrs) {
        bubbleView = view;
        bubbleLayout = (BubbleLayout) view;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleStyle);
            arrowDirection = BubbleStyle.ArrowDirection.valueOf(a.getInt(R.styleable.BubbleStyle_bb_arrowDirection, BubbleStyle.ArrowDirection.Auto.getValue()));
            arrowHeight = a.getDimension(R.styleable.BubbleStyle_bb_arrowHeight, UiUtil.dpToPx(context, 6));
            arrowWidth = a.getDimension(R.styleable.BubbleStyle_bb_arrowWidth, UiUtil.dpToPx(context, 10));
            arrowPosPolicy = BubbleStyle.ArrowPosPolicy.valueOf(a.getInt(R.styleable.BubbleStyle_bb_arrowPosPolicy, BubbleStyle.ArrowPosPolicy.TargetCenter.getValue()));
            arrowPosDelta = a.getDimension(R.styleable.BubbleStyle_bb_arrowPosDelta, 0);
            arrowToId = a.getResourceId(R.styleable.BubbleStyle_bb_arrowTo, 0);
            float radius = a.getDimension(R.styleable.BubbleStyle_bb_cornerRadius, UiUtil.dpToPx(context, 4));
            cornerBottomRightRadius = radius;
            cornerBottomLeftRadius = radius;
            cornerTopRightRadius = radius;
            cornerTopLeftRadius = radius;
            // Corner radii fall back in a chain: top-left defaults to bb_cornerRadius (4dp if
            // absent), and the other three default to top-left. Example: cornerRadius 8dp with
            // only cornerTopLeftRadius 2dp set gives 2dp on all four corners.
            radius = a.getDimension(R.styleable.BubbleStyle_bb_cornerTopLeftRadius, radius);
            cornerTopLeftRadius = radius;
            cornerTopRightRadius = a.getDimension(R.styleable.BubbleStyle_bb_cornerTopRightRadius, cornerTopLeftRadius);
            cornerBottomLeftRadius = a.getDimension(R.styleable.BubbleStyle_bb_cornerBottomLeftRadius, cornerTopLeftRadius);
            cornerBottomRightRadius = a.getDimension(R.styleable.BubbleStyle_bb_cornerBottomRightRadius, cornerTopLeftRadius);
            fillColor = a.getColor(R.styleable.BubbleStyle_bb_fillColor, 0xCC000000);
            fillPadding = a.getDimension(R.styleable.BubbleStyle_bb_fillPadding, 0);
            borderColor = a.getColor(R.styleable.BubbleStyle_bb_borderColor, 0xFFFFFFFF);
            borderWidth = a.getDimension(R.styleable.BubbleStyle_bb_borderWidth, 0);
            a.recycle();
        }
        updateBubble(bubbleView.getWidth(), bubbleView.getHeight(), false);
    }

    /**
     * Like the other setters, this only stores the value; nothing changes on screen until redraw
     * or the next updateBubble.
     */
    public void setArrowDirection(BubbleStyle.ArrowDirection arrowDirection) {
        this.arrowDirection = arrowDirection;
    }

    public void setArrowHeight(float arrowHeight) {
        this.arrowHeight = arrowHeight;
    }

    public void setArrowWidth(float arrowWidth) {
        this.arrowWidth = arrowWidth;
    }

    public void setArrowPosPolicy(BubbleStyle.ArrowPosPolicy arrowPosPolicy) {
        this.arrowPosPolicy = arrowPosPolicy;
    }

    public void setArrowPosDelta(float delta) {
        this.arrowPosDelta = delta;
    }

    /**
     * Drops any held target so that updateBubble looks the id up again among the ancestors.
     */
    public void setArrowToId(int id) {
        this.arrowToId = id;
        setTargetView(null);
    }

    public void setArrowTo(View view) {
        // Stores the view's id too, so the target can be found again by id if the weak reference
        // is cleared.
        this.arrowToId = (view != null) ? view.getId() : 0;
        setTargetView(view);
    }

    public void setCornerRadius(float radius) {
        setCornerRadii(radius, radius, radius, radius);
    }

    public void setCornerRadii(float lt, float rt, float rb, float lb) {
        cornerTopLeftRadius = lt;
        cornerTopRightRadius = rt;
        cornerBottomRightRadius = rb;
        cornerBottomLeftRadius = lb;
    }

    /**
     * Takes the padding the caller wants inside the bubble and adds arrowHeight on the side of
     * currentArrowDirection, so content sits clear of the arrow. Does nothing before
     * initFromAttributes has set bubbleLayout.
     */
    public void updatePadding(final int left, final int top, final int right, final int bottom) {
        if (bubbleLayout == null)
            return;
        // Offsets are reset first so a previous arrow side does not keep its space; Auto has no
        // case and adds nothing.
        paddingLeftOffset = paddingTopOffset = paddingRightOffset = paddingBottomOffset = 0;
        switch (currentArrowDirection) {
            case None:
                break;
            case Left:
                // int += float narrows implicitly: an arrowHeight of 15.75 adds 15 pixels.
                paddingLeftOffset += arrowHeight;
                break;
            case Up:
                paddingTopOffset += arrowHeight;
                break;
            case Right:
                paddingRightOffset += arrowHeight;
                break;
            case Down:
                paddingBottomOffset += arrowHeight;
                break;
        }

        final int left2 = left + paddingLeftOffset;
        final int top2 = top + paddingTopOffset;
        final int right2 = right + paddingRightOffset;
        final int bottom2 = bottom + paddingBottomOffset;
        // Posts only when the result differs from the padding already set, so repeated updates
        // without a change queue no work.
        if (left2 != bubbleLayout.getSuperPaddingLeft()
                || top2 != bubbleLayout.getSuperPaddingTop()
                || right2 != bubbleLayout.getSuperPaddingRight()
                || bottom2 != bubbleLayout.getSuperPaddingBottom()) {
            // 通过post延后设置padding
            bubbleView.post(new Runnable() {
                @Override
                public void run() {
                    // The final locals are captured when posting; the padding is applied later on
                    // the view's thread, not inside this call.
                    bubbleLayout.setSuperPadding(left2, top2, right2, bottom2);
                }
            });
        }
    }

    /**
     * Moves the layout listener from the old target to the new one, so only one target at a time
     * triggers redraws; null just detaches.
     */
    private void setTargetView(View targetView) {
        if (targetViewRef != null) {
            View v = targetViewRef.get();
            if (v != null) {
                v.removeOnLayoutChangeListener(layoutChangeListener);
            }
        }
        targetViewRef = (targetView != null) ? new WeakReference<>(targetView) : null;
        if (targetView != null) {
            targetView.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    public View getTargetView() {
        return (targetViewRef != null) ? targetViewRef.get() : null;
    }

    /**
     * Redraws fully on each layout change of the target, so the arrow follows the target when it
     * moves or resizes.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            redraw();
        }
    };

    /**
     * Walks up the parents and searches each ancestor's subtree, so the match nearest the bubble
     * wins. The walk stops once a parent is not a View; returns null for id 0 or no match.
     */
    private View findViewInAncestors(int id) {
        if (id == 0)
            return null;
        View parent = bubbleView;
        while (parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
            View targetView = parent.findViewById(id);
            if (targetView != null)
                return targetView;
        }
        return null;
    }

    private int[] locationBuffer = new int[2];
    private Rect targetRect = new Rect();
    private Rect bubbleRect = new Rect();

    /**
     * Overlap gives None. If the horizontal center distance is under half the summed widths, the
     * target is above or below. Otherwise, if the vertical distance is under half the summed
     * heights, it is left or right; diagonal placement gives None. Example: bubble (0,0,100,50)
     * and target (20,100,60,140) give delta (10,-95); |10| < 50+20 and y is negative, so Down.
     */
    private static BubbleStyle.ArrowDirection calcArrowDirection(Rect bubble, Rect target) {
        // 气泡与目标有交叉，不显示箭头
        if (bubble.intersects(target.left, target.top, target.right, target.bottom))
            return BubbleStyle.ArrowDirection.None;
        // 获取目标view相对于气泡的位置，仅4个方向
        Point locationDelta = new Point(bubble.centerX() - target.centerX(), bubble.centerY() - target.centerY());
        if (Math.abs(locationDelta.x) < bubble.width() / 2 + target.width() / 2) {
            if (locationDelta.y < 0)
                return BubbleStyle.ArrowDirection.Down;
            if (locationDelta.y > 0)
                return BubbleStyle.ArrowDirection.Up;
        } else if (Math.abs(locationDelta.y) < bubble.height() / 2 + target.height() / 2) {
            if (locationDelta.x < 0)
                return BubbleStyle.ArrowDirection.Right;
            if (locationDelta.x > 0)
                return BubbleStyle.ArrowDirection.Left;
        }
        return BubbleStyle.ArrowDirection.None;
    }

    /**
     * Uses the given measured size for the bubble rectangle rather than the view's current size.
     */
    void updateBubble(int measuredWidth, int measuredHeight, boolean needsUpdateDrawable) {
        View targetView = getTargetView();
        // Resolves the id on first use, or after the weak reference was cleared, and attaches the
        // layout listener to what it finds.
        if (targetView == null && arrowToId != 0) {
            targetView = findViewInAncestors(arrowToId);
            setTargetView(targetView);
        }
        int offsetX = 0;
        int offsetY = 0;
        // Without a target, Auto stays Auto here, and the padding switch adds no space for it.
        currentArrowDirection = arrowDirection;
        if (targetView != null) {
            targetView.getLocationOnScreen(locationBuffer);
            targetRect.set(locationBuffer[0], locationBuffer[1], locationBuffer[0] + targetView.getWidth(), locationBuffer[1] + targetView.getHeight());
            bubbleView.getLocationOnScreen(locationBuffer);
            bubbleRect.set(locationBuffer[0], locationBuffer[1], locationBuffer[0] + measuredWidth, locationBuffer[1] + measuredHeight);
            if (currentArrowDirection == BubbleStyle.ArrowDirection.Auto)
                currentArrowDirection = calcArrowDirection(bubbleRect, targetRect);
            // Offset from bubble center to target center in screen pixels: for the example above,
            // (40,120) minus (50,25) gives (-10,95). Zero when there is no target.
            offsetX = targetRect.centerX() - bubbleRect.centerX();
            offsetY = targetRect.centerY() - bubbleRect.centerY();
        }

        // 更新padding为箭头方向上预留空间
        updatePadding(bubbleView.getPaddingLeft(), bubbleView.getPaddingTop(), bubbleView.getPaddingRight(), bubbleView.getPaddingBottom());
        if (!needsUpdateDrawable) {
            return;
        }
        bubbleDrawable.setSize(measuredWidth, measuredHeight);
        bubbleDrawable.setCornerRadius(cornerTopLeftRadius, cornerTopRightRadius, cornerBottomRightRadius, cornerBottomLeftRadius);
        bubbleDrawable.setFillColor(fillColor);
        bubbleDrawable.setBorderWidth(borderWidth);
        bubbleDrawable.setFillPadding(fillPadding);
        bubbleDrawable.setBorderColor(borderColor);
        bubbleDrawable.setArrowDirection(currentArrowDirection);
        bubbleDrawable.setArrowPosPolicy(arrowPosPolicy);
        bubbleDrawable.setTargetOffset(offsetX, offsetY);
        bubbleDrawable.setArrowPosDelta(arrowPosDelta);
        bubbleDrawable.setArrowHeight(arrowHeight);
        bubbleDrawable.setArrowWidth(arrowWidth);
        // Shapes are rebuilt only after every value is set.
        bubbleDrawable.updateShapes();
        bubbleView.setBackground(bubbleDrawable);
    }

    public BubbleStyle.ArrowDirection getArrowDirection() {
        return arrowDirection;
    }

    public float getArrowHeight() {
        return arrowHeight;
    }

    public float getArrowWidth() {
        return arrowWidth;
    }

    public float getArrowPosDelta() {
        return arrowPosDelta;
    }

    public BubbleStyle.ArrowPosPolicy getArrowPosPolicy() {
        return arrowPosPolicy;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public float getCornerBottomLeftRadius() {
        return cornerBottomLeftRadius;
    }

    public float getCornerBottomRightRadius() {
        return cornerBottomRightRadius;
    }

    public float getCornerTopLeftRadius() {
        return cornerTopLeftRadius;
    }

    public float getCornerTopRightRadius() {
        return cornerTopRightRadius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getFillPadding() {
        return fillPadding;
    }

    /**
     * Gives back the padding the caller asked for by removing the arrow-side offset from the
     * padding actually set on the layout.
     */
    public int getBubblePaddingLeft() {
        return (bubbleLayout.getSuperPaddingLeft() - paddingLeftOffset);
    }

    public int getBubblePaddingTop() {
        return (bubbleLayout.getSuperPaddingTop() - paddingTopOffset);
    }

    public int getBubblePaddingRight() {
        return (bubbleLayout.getSuperPaddingRight() - paddingRightOffset);
    }

    public int getBubblePaddingBottom() {
        return (bubbleLayout.getSuperPaddingBottom() - paddingBottomOffset);
    }

    /**
     * Full update at the current size; the target's layout listener also calls this.
     */
    public void redraw() {
        updateBubble(bubbleView.getWidth(), bubbleView.getHeight(), true);
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setFillPadding(float fillPadding) {
        this.fillPadding = fillPadding;
    }
}
