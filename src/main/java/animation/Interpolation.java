package animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * 插值工具类，提供不同插值器和插值计算方法
 */
public abstract class Interpolation {

    // 线性插值器
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    // EaseIn 插值器
    public static final TimeInterpolator easeInInterpolator = new FastOutLinearInInterpolator();
    // EaseOut 插值器
    public static final TimeInterpolator easeOutInterpolator = new LinearOutSlowInInterpolator();
    // EaseInOut 插值器
    public static final TimeInterpolator easeInOutInterpolator = new FastOutSlowInInterpolator();
    // 减速插值器
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * 线性插值计算
     *
     * @param start    起始值
     * @param end      结束值
     * @param progress 进度，取值范围 [0, 1]
     * @return 插值结果
     */
    public static float lerp(float start, float end, float progress) {
        // progress is not clamped, so start 0, end 10, progress 1.5 gives 15.
        return start + progress * (end - start);
    }

    /**
     * 带约束的线性插值计算
     *
     * @param leftValue    左值
     * @param rightValue   右值
     * @param minInput     输入最小值
     * @param maxInput     输入最大值
     * @param currentInput 当前输入值
     * @return 插值结果
     */
    public static float clampedLerp(float leftValue, float rightValue, float minInput, float maxInput, float currentInput) {
        // Both bounds are checked before dividing, so minInput equal to maxInput never divides by
        // zero.
        if (currentInput <= minInput) {
            // 当前输入值小于等于最小值，返回左值
            return leftValue;
        }
        if (currentInput >= maxInput) {
            // 当前输入值大于等于最大值，返回右值
            return rightValue;
        }
        // 计算输入值在 [minInput, maxInput] 区间内的比例
        float t = (currentInput - minInput) / (maxInput - minInput);
        // Example: left 0, right 100, min 10, max 20, input 15 gives t 0.5, result 50.
        return leftValue + t * (rightValue - leftValue);
    }

    /**
     * 整数线性插值计算
     *
     * @param startValue 起始值
     * @param endValue   结束值
     * @param amount     插值比例，取值范围 [0, 1]
     * @return 插值结果
     */
    public static int lerpInt(int startValue, int endValue, float amount) {
        // Only the offset is rounded: start 0, end 3, amount 0.5 gives 0 + round(1.5) = 2.
        return startValue + Math.round(amount * (endValue - startValue));
    }

}
