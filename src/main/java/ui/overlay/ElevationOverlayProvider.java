package ui.overlay;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;

import app.color.ThemeColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * 表面高度→叠加颜色混合工具。
 * <p>
 * 这个类按高度在表面色上叠一层半透明的叠加色。
 * <p>
 * 其中叠加 alpha 由 {@link #calculateOverlayAlpha(float)} 根据高度计算得出。
 * <p>
 * 效果参考（elevation 按 dp 计）：
 * <p>
 * <pre>
 *   0 dp  →  α=0%   无叠加，base 色本色展示
 *   1 dp  →  α=5%
 *   2 dp  →  α=7%
 *   3 dp  →  α=8%
 *   4 dp  →  α=9%
 *   6 dp  →  α=11%
 *   8 dp  →  α=12%
 *  12 dp  →  α=14%
 *  16 dp  →  α=15%
 *  24 dp  →  α=16%
 * </pre>
 * <p>
 * 注意：alpha 随高度对数增长。
 */
public class ElevationOverlayProvider {

    /**
     * Read once from the theme in the constructor, so later theme changes are not picked up.
     */
    private final boolean overlayEnabled;
    @ColorInt
    private final int overlayColor;
    @ColorInt
    private final int surfaceColor;
    /**
     * Pixels per dp, used to turn a px elevation into dp for the alpha formula.
     */
    private final float displayDensity;

    /**
     * 从 Context 读取主题属性初始化。
     * <p>
     * 从主题读取三个属性：
     * <ul>
     *   <li>{@code elevationOverlayEnabled} — 总开关（缺省为 false）</li>
     *   <li>{@code elevationOverlayColor} — 叠加颜色</li>
     *   <li>{@code colorSurface} — 表面基础色（用于判断当前颜色是否需要叠加）</li>
     * </ul>
     */
    public ElevationOverlayProvider(@NonNull Context context) {
        this.overlayEnabled = MaterialAttributes.resolveBoolean(context,
                R.attr.elevationOverlayEnabled, false);
        this.overlayColor = ThemeColors.resolveThemeColor(context,
                R.attr.elevationOverlayColor, Color.TRANSPARENT);
        // With no colorSurface in the theme this stays transparent, and isSurfaceColor then never
        // matches because it compares against an opaque colour.
        this.surfaceColor = ThemeColors.resolveThemeColor(context,
                R.attr.colorSurface, Color.TRANSPARENT);
        this.displayDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * 将 elevation 值转换为 [0,1] 范围内的叠加 alpha。
     * <p>
     * 公式：alpha = 4.5% × ln(1 + elevation/density) + 2%
     * <p>
     * elevation 或屏幕密度不大于 0 时返回 0；结果封顶 100%。
     *
     * @param elevation elevation 值，单位 px
     * @return 叠加 alpha，范围 [0.0, 1.0]
     */
    public float calculateOverlayAlpha(float elevation) {
        // A non-positive density would make the dp division meaningless, so both guards give no
        // overlay.
        if (displayDensity <= 0f || elevation <= 0f) return 0f;
        // Example: 8 px at density 2 is 4 dp, and 4.5 × ln 5 + 2 ≈ 9.24, which gives 0.0924.
        float alpha = (4.5f * (float) Math.log1p(elevation / displayDensity) + 2f) / 100f;
        return Math.min(alpha, 1f);
    }

    /**
     * 核心混合算法：将表面色与叠加色按高度对应的 alpha 混合。
     * <p>
     * 步骤：
     * <ol>
     *   <li>先把颜色的 alpha 置为 255（不透明），再与叠加色按 alpha 混合</li>
     *   <li>返回前置回原始 alpha 通道（保持原始透明度信息）</li>
     * </ol>
     *
     * @param color     基础颜色
     * @param elevation elevation 值，单位 px
     * @return 混合叠加后的颜色
     */
    @ColorInt
    public int compositeOverlay(@ColorInt int color, float elevation) {
        float alphaFrac = calculateOverlayAlpha(elevation);
        int origAlpha = Color.alpha(color);
        // Forcing the base colour opaque means only its RGB enters the blend. The final step puts
        // the original alpha back, so a translucent surface stays translucent.
        int withOverlay = ThemeColors.blendColors(
                ColorUtils.setAlphaComponent(color, 255),
                overlayColor, alphaFrac);
        return ColorUtils.setAlphaComponent(withOverlay, origAlpha);
    }

    /**
     * 如果 overlay 功能启用 && 颜色是表面色 → 叠加；否则原样返回。
     * <p>
     * 先检查"开关开了吗"，再检查"是不是 surface 色"，两者都满足才叠。
     */
    @ColorInt
    public int applyElevationOverlay(@ColorInt int color, float elevation) {
        return (overlayEnabled && isSurfaceColor(color))
                ? compositeOverlay(color, elevation)
                : color;
    }

    // 忽略 alpha 通道比较
    private boolean isSurfaceColor(@ColorInt int color) {
        // Only a fully opaque surfaceColor can ever equal this value.
        return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }

    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }
}
