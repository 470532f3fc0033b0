/*
 * Radio button that can tint its button with colors derived from the current theme. The
 * constructor applies an explicit buttonTint attribute if one is given and records the
 * useMaterialThemeColors flag. When the view is attached, the theme tint is applied only if that
 * flag is on and no tint is already in place. The theme tint list is built on first need and
 * cached.
 */
package app.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import app.color.ThemeColors;

public class MaterialRadioButton  extends AppCompatRadioButton {


    /**
     * Used both to wrap the context in a theme overlay and as the fallback style when reading
     * attributes.
     */
    private static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

    /**
     * ColorStateList takes the first row that matches, so the colors built below must follow these
     * four rows index by index; a negative attribute means that state must be absent.
     */
    private static final int[][] ENABLED_CHECKED_STATES =
            new int[][]{
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, // Enabled, Checked
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, // Enabled, Unchecked
                    new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, // Disabled, Checked
                    new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}, // Disabled, Unchecked
            };


    /**
     * Built lazily; theme colors read on the first build stay in use afterwards.
     */
    @Nullable private ColorStateList materialThemeTintList;
    /**
     * Set from XML and by setUseMaterialThemeColors, then checked again in onAttachedToWindow.
     */
    private boolean useMaterialThemeColors;

    public MaterialRadioButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Falls back to the radioButtonStyle theme attribute for the default style.
        this(context, attrs, R.attr.radioButtonStyle);
    }

    public MaterialRadioButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before super runs, so the overlay theme is already in place for
        // the parent's own attribute reads.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);

        // Returns the wrapped context, so the attributes below resolve against the overlay theme.
        Context wrappedContext = getContext();
        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        wrappedContext,
                        attrs,
                        R.styleable.MaterialRadioButton,
                        defStyleAttr,
                        DEF_STYLE_RES);
        // Once this tint is set, onAttachedToWindow finds a tint in place and leaves it alone.
        if (a.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(
                    this, MaterialResources.getColorStateList(wrappedContext, a, R.styleable.MaterialRadioButton_buttonTint));
        }
        useMaterialThemeColors =
                a.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
        // All needed values are read out before the TypedArray is recycled.
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialThemeTintList == null) {
            int[][] states = ENABLED_CHECKED_STATES;
            int[] colors = new int[states.length];

            int materialColorControlActivated =
                    ThemeColors.getViewThemeColor(this, R.attr.colorControlActivated);
            int materialColorOnSurface =
                    ThemeColors.getViewThemeColor(this, R.attr.colorOnSurface);
            int materialColorSurface = ThemeColors.getViewThemeColor(this, R.attr.colorSurface);
            // Index i pairs with row i of ENABLED_CHECKED_STATES. Enabled checked blends in the
            // activated color at ratio 1, and enabled unchecked uses on-surface at 0.54. Both
            // disabled rows use on-surface at 0.38, whether checked or not.
            colors[0] =
                    ThemeColors.blendColors(
                            materialColorSurface, materialColorControlActivated, 1f);
            colors[1] = ThemeColors.blendColors(materialColorSurface, materialColorOnSurface, 0.54f);
            colors[2] = ThemeColors.blendColors(materialColorSurface, materialColorOnSurface, 0.38f);
            colors[3] = ThemeColors.blendColors(materialColorSurface, materialColorOnSurface, 0.38f);
            materialThemeTintList = new ColorStateList(states, colors);
        }
        return materialThemeTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Applies the theme tint at attach only when the flag is on and no tint has been set, so
        // an explicit tint is kept.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            // Uses the cached list, so theme colors read on the first build are reused.
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Null clears any tint, including one that came from buttonTint in XML.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
