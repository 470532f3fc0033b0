/*
 * Builds GradientDrawable backgrounds with sizes given in dp: either a rounded rectangle with a
 * solid fill and a border, or a rounded left-to-right gradient between two colors.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

/**
 * Drawable的各种创建
 */
public abstract class DrawableFactory {

    public static GradientDrawable createRoundRect(Context cxt, int roundRadius,
                                                   int strokeColor, int strokeWidth, int solidColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(solidColor);
        // The radius and stroke width are converted from dp to pixels; the stroke width is then
        // truncated to int, so a converted 1.5 px draws as 1 px.
        drawable.setCornerRadius(UiUtil.dpToPx(cxt, roundRadius));
        drawable.setStroke((int) UiUtil.dpToPx(cxt, strokeWidth), strokeColor);
        return drawable;
    }

    public static GradientDrawable createGradient(Context cxt, int startColor,
                                                  int endColor, float roundRadius) {
        GradientDrawable drawable = new GradientDrawable();
        // startColor sits at the left edge and endColor at the right.
        drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        drawable.setColors(new int[]{startColor, endColor});
        // Converts the float radius with the display metrics directly, so fractional dp radii are
        // kept, unlike the int radius in createRoundRect.
        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                roundRadius, cxt.getResources().getDisplayMetrics()));
        return drawable;
    }
}
