/*
 * Tints surface-coloured backgrounds by elevation. The Context constructor reads an enabled flag,
 * three theme colours and the display density. compositeColor passes only matching colours to
 * applyOverlay, which converts elevation to a fraction, blends the opaque base toward
 * surfaceColor, may add a faint overlayColor layer and restores the base's alpha.
 */
package app.theme;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.graphics.Color;

/**
 * 表面叠加计算工具类
 * 用于根据elevation计算叠加alpha和颜色
 */
public class SurfaceOverlayHelper {

    /**
     * Evaluates to 5, so the extra overlay layer is drawn at 5 of 255 alpha.
     */
    private static final int ALPHA_LIMIT = (int) Math.round(5.1000000000000005);
    private final int primarySurfaceColor;
    private final int surfaceColor;
    private final int overlayColor;
    private final boolean enabled;
    private final float displayDensity;

    /**
     * The elevationOverlayColor attribute goes to surfaceColor, the third lookup to overlayColor
     * and colorSurface to primarySurfaceColor; each colour defaults to 0 and the flag to false.
     */
    public SurfaceOverlayHelper(Context context) {
        this(
                MaterialAttributes.resolveBoolean(context, com.google.android.material.R.attr.elevationOverlayEnabled, false),
                MaterialColors.getColor(context, com.google.android.material.R.attr.elevationOverlayColor, 0),
                MaterialColors.getColor(context, w2.a_2.n, 0),
                MaterialColors.getColor(context, com.google.android.material.R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density);
    }

    /**
     * Only the input is forced opaque before comparing, so a translucent surface colour still
     * matches; primarySurfaceColor is compared as stored.
     */
    private boolean isSurfaceColor(int color) {
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255) == primarySurfaceColor ;
    }


    /**
     * 根据 elevation 计算 Overlay 的 alpha
     *
     * @param elevation 海拔值
     * @return 计算后的alpha值 (0.0f ~ 1.0f)
     */
    public float calculateOverlayAlpha(float elevation) {
        // No density or elevation means no overlay, which also keeps the division below from
        // dividing by zero.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0f;
        }
        // Example: 8 px at density 2 is 4 dp, log1p(4) ≈ 1.609, and (1.609 × 4.5 + 2) / 100 ≈
        // 0.092. Any positive elevation yields at least 0.02.
        float dp = elevation / displayDensity;
        float t = (float) Math.log1p(dp);
        float amount = (t * 4.5f + 2.0f) / 100.0f;

        return Math.min(amount, 1f);
    }

    /**
     * 应用Surface叠加
     *
     * @param baseColor 基础颜色
     * @param elevation 海拔值
     * @return 处理后的颜色
     */
    public int applyOverlay(int baseColor, float elevation) {
        float alpha = calculateOverlayAlpha(elevation);

        // 1. 保存原始 alpha
        int oldAlpha = Color.alpha(baseColor);

        // 2. 扁平化为不透明色（移除 alpha）
        int flatBase = androidx.core.graphics.ColorUtils.setAlphaComponent(baseColor, 255);

        // 3. 在 RGB 域做 overlay
        int blended = MaterialColors.layer(
                flatBase,
                surfaceColor,
                alpha
        );

        // 4. 在 blended 之上再叠一次 color overlay
        if (alpha > 0 && overlayColor != 0) {
            // Runs only when a fraction applied and an overlay colour resolved; that colour's own
            // alpha is replaced by ALPHA_LIMIT before compositing over the blend.
            int use = overlayColor;
            use = androidx.core.graphics.ColorUtils.setAlphaComponent(use, ALPHA_LIMIT);
            blended = MaterialColors.layer(blended, use);
        }

        // 5. 恢复原 alpha
        return androidx.core.graphics.ColorUtils.setAlphaComponent(blended, oldAlpha);
    }
    public int compositeColor(int sourceColor, float elevation) {
        // Only colours equal to primarySurfaceColor after the same setAlphaComponent(…, 255) call get the
        // overlay; disabled helpers and other colours return the input unchanged.
        if (!enabled || !isSurfaceColor(sourceColor)) {
            return sourceColor;
        }
        return applyOverlay(sourceColor, elevation);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SurfaceOverlayHelper(boolean enabled, int surfaceColor, int overlayColor, int primarySurfaceColor, float displayDensity) {
        this.enabled = enabled;
        this.surfaceColor = surfaceColor;
        this.overlayColor  = overlayColor ;
        this.primarySurfaceColor = primarySurfaceColor;
        this.displayDensity = displayDensity;
    }
}
