/*
 * Resolves colors from theme attributes and mixes them. Lookups either fall back to a given
 * default or go through resolveOrThrow. Blending scales the second color's alpha by the ratio and
 * then composites that color over the first.
 */
package app.color;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public class ThemeColors {

    @ColorInt
    public static int resolveThemeColor(@NonNull Context context, @AttrRes int colorId, @ColorInt int defaultColor) {
        TypedValue typedValue = MaterialAttributes.resolve(context, colorId);
        // A null TypedValue means the attribute was not found in the theme, so the default is
        // used; otherwise the raw data word is returned as the color.
        return typedValue != null ? typedValue.data : defaultColor;
    }

    @ColorInt
    public static int blendColors(@ColorInt int color, @ColorInt int blendTo, @FloatRange(from = 0.0, to = 1.0) float ratio) {
        // Example: ratio 0.25 with an opaque blendTo gives alpha round(255 * 0.25) = 64, so
        // blendTo covers about a quarter. Ratio 0 leaves color unchanged, and ratio 1 lays blendTo
        // at its own alpha.
        return compositeColor(color, ColorUtils.setAlphaComponent(blendTo, Math.round(Color.alpha(blendTo) * ratio)));
    }

    @ColorInt
    public static int blendViewColors(@NonNull View view, @AttrRes int colorA, @AttrRes int colorB, @FloatRange(from = 0.0, to = 1.0) float ratio) {
        return blendColors(getViewThemeColor(view, colorA), getViewThemeColor(view, colorB), ratio);
    }

    @ColorInt
    public static int getNamedThemeColor(Context context, @AttrRes int colorId, String packageName) {
        // resolveOrThrow throws when the attribute is missing, unlike resolveThemeColor, which
        // falls back to a default.
        return MaterialAttributes.resolveOrThrow(context, colorId, packageName);
    }

    @ColorInt
    public static int getViewThemeColor(@NonNull View view, @AttrRes int colorId) {
        return MaterialAttributes.resolveOrThrow(view, colorId);
    }

    @ColorInt
    public static int resolveViewColor(@NonNull View view, @AttrRes int colorId, @ColorInt int defaultColor) {
        return resolveThemeColor(view.getContext(), colorId, defaultColor);
    }

    @ColorInt
    public static int compositeColor(@ColorInt int color, @ColorInt int overlay) {
        // ColorUtils.compositeColors takes the foreground first, so overlay ends up drawn on top
        // of color.
        return ColorUtils.compositeColors(overlay, color);
    }
}
