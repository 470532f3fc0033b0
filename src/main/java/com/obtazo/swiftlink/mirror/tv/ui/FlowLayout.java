/*
 * ViewGroup that places children left to right and wraps to a new row when the next child and its
 * side margins would pass the width. onMeasure measures each child and adds up the row heights.
 * onLayout repeats the same wrapping walk to position the children. Children must carry
 * MarginLayoutParams, which the generate and check overrides enforce. Both passes reuse the field
 * lp as scratch space.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
    public FlowLayout(Context context) {
        super(context);
    }
    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the parent in both directions.
        return new MarginLayoutParams(MarginLayoutParams.FILL_PARENT,
                MarginLayoutParams.FILL_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
    /**
     * Scratch holder for the current child's params, overwritten for each child in both measure
     * and layout.
     */
    ViewGroup.MarginLayoutParams lp;
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        int width = getMeasuredWidth();
        // 宽
        int lineWidth = 0;
        // 高
        int Yheight = 0;
        // 每行行高
        int lineHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

            // Example: width 300, row at 250, and a 40 px child with 10 px side margins gives 310
            // > 300, so the row ends and y moves down by the row's tallest height. A child too
            // wide for an empty row is still placed there, with y moving by 0.
            if ((lineWidth + lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin) > width) {
                Yheight += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            // The child's left and top margins offset it from the running x and the row's top
            // edge.
            child.layout(lp.leftMargin + lineWidth, lp.topMargin + Yheight, lp.leftMargin + lineWidth + child.getMeasuredWidth(), lp.topMargin + Yheight + child.getMeasuredHeight());
            lineWidth+=lp.leftMargin + lp.rightMargin+child.getMeasuredWidth() ;
            // A row's height is its tallest child including top and bottom margins.
            lineHeight = Math.max(lineHeight, lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin);

        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets a provisional size that setMeasuredDimension replaces at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int width2 = 0;
        int height2 = 0;
        //行宽高
        int lineWidth = 0;
        int lineHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int c = child.getMeasuredWidth() + lineWidth;
            // Same fit test as onLayout: the row so far plus the child's width and side margins
            // must not pass the width.
            if (c + lp.leftMargin + lp.rightMargin <= width) {//宽度充足直接累加
//表示放得下
                lineWidth += lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                // The last child closes its row here, since no later child triggers the row's
                // height being added.
                if (i == count - 1) {
                    height2 += lineHeight;
                    width2 = Math.max(lineWidth, width2);

                }

            } else {//当前行不够时切换
                height2 += lineHeight;
                //下次新的一行
                lineHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                width2 = Math.max(lineWidth, width2);
                lineWidth = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
                if (i == count - 1) {
                    height2 += lineHeight;
                    width2 = Math.max(lineWidth, width2);
                }
            }
        }
        // Height is the sum of row heights whatever the spec mode, so rows of 50 and 40 give 90;
        // width is the larger of the spec width and the final row's width.
        setMeasuredDimension(Math.max(width, lineWidth), height2);
    }
}
