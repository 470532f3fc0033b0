/*
 * Applies sizes and margins given in design pixels to a view's existing layout params, scaling
 * them to the real screen through the UiUtil singleton. Widths and horizontal margins go through
 * scaleWidth, and heights and vertical margins go through scaleHeight. The MATCH_PARENT and
 * WRAP_CONTENT flags pass through untouched so they keep their meaning. Each setter edits the
 * params the view already has and then sets them back, so the view must already carry params of
 * the cast type. UiUtil.init must have run before any call, since getInstance throws otherwise.
 */
package com.obtazo.swiftlink.mirror.util;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LayoutUtil {
    /**
     * Needs the view to have layout params already; a view without any throws a
     * NullPointerException on the first assignment.
     */
    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (width == ViewGroup.LayoutParams.MATCH_PARENT || width == ViewGroup.LayoutParams.WRAP_CONTENT || width == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.width = width;
        } else {
            layoutParams.width = UiUtil.getInstance().scaleWidth(width);
        }

        if (height == ViewGroup.LayoutParams.MATCH_PARENT || height == ViewGroup.LayoutParams.WRAP_CONTENT || height == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.height = height;
        } else {
            layoutParams.height = UiUtil.getInstance().scaleHeight(height);
        }

        // Setting the params back makes the view request a new layout; changing the fields alone
        // does not.
        view.setLayoutParams(layoutParams);
    }

    public static void setMarginLayout(View view, int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // The cast throws ClassCastException when the parent gives the view params without
        // margins.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (width == ViewGroup.LayoutParams.MATCH_PARENT || width == ViewGroup.LayoutParams.WRAP_CONTENT || width == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.width = width;
        } else {
            layoutParams.width = UiUtil.getInstance().scaleWidth(width);
        }

        if (height == ViewGroup.LayoutParams.MATCH_PARENT || height == ViewGroup.LayoutParams.WRAP_CONTENT || height == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.height = height;
        } else {
            layoutParams.height = UiUtil.getInstance().scaleHeight(height);
        }

        // Margins are always scaled, vertical ones by the height factor and horizontal ones by the
        // width factor, so a zero margin stays zero.
        layoutParams.topMargin = UiUtil.getInstance().scaleHeight(topMargin);
        layoutParams.bottomMargin = UiUtil.getInstance().scaleHeight(bottomMargin);
        layoutParams.leftMargin = UiUtil.getInstance().scaleWidth(leftMargin);
        layoutParams.rightMargin = UiUtil.getInstance().scaleWidth(rightMargin);

        view.setLayoutParams(layoutParams);
    }


    public static void setLinearLayoutParams(View view, int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // Only for children of a LinearLayout; any other param type fails the cast.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (width == ViewGroup.LayoutParams.MATCH_PARENT || width == ViewGroup.LayoutParams.WRAP_CONTENT || width == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.width = width;
        } else {
            layoutParams.width = UiUtil.getInstance().scaleWidth(width);
        }

        if (height == ViewGroup.LayoutParams.MATCH_PARENT || height == ViewGroup.LayoutParams.WRAP_CONTENT || height == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.height = height;
        } else {
            layoutParams.height = UiUtil.getInstance().scaleHeight(height);
        }

        layoutParams.topMargin = UiUtil.getInstance().scaleHeight(topMargin);
        layoutParams.bottomMargin = UiUtil.getInstance().scaleHeight(bottomMargin);
        layoutParams.leftMargin = UiUtil.getInstance().scaleWidth(leftMargin);
        layoutParams.rightMargin = UiUtil.getInstance().scaleWidth(rightMargin);

        view.setLayoutParams(layoutParams);
    }

    public static void setRelativeLayoutParams(View view, int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Unlike the other setters, this one leaves a view with no params alone instead of
        // throwing.
        if (layoutParams == null) return;

        if (width == ViewGroup.LayoutParams.MATCH_PARENT || width == ViewGroup.LayoutParams.WRAP_CONTENT || width == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.width = width;
        } else {
            layoutParams.width = UiUtil.getInstance().scaleWidth(width);
        }

        if (height == ViewGroup.LayoutParams.MATCH_PARENT || height == ViewGroup.LayoutParams.WRAP_CONTENT || height == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.height = height;
        } else {
            layoutParams.height = UiUtil.getInstance().scaleHeight(height);
        }

        layoutParams.topMargin = UiUtil.getInstance().scaleHeight(topMargin);
        layoutParams.bottomMargin = UiUtil.getInstance().scaleHeight(bottomMargin);
        layoutParams.leftMargin = UiUtil.getInstance().scaleWidth(leftMargin);
        layoutParams.rightMargin = UiUtil.getInstance().scaleWidth(rightMargin);

        view.setLayoutParams(layoutParams);
    }

    public static void setTextSizeScaled(TextView textView, int textSize) {
        // The size is scaled like a height and applied in raw pixels, so it does not follow the
        // font scale setting; e.g. 40 with a long side of 1250 becomes round(40*1250/1890) = 26
        // px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtil.getInstance().scaleHeight(textSize));
    }
}
