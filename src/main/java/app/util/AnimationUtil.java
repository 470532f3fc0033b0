/*
 * Shakes a view sideways with a short repeating translation, as a visual cue.
 */
package app.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public abstract  class AnimationUtil {

    public static void shakeView(View view) {
        Animation animation = new TranslateAnimation(0.0f, 10f, 0f, 0.0f);
        // Five sine cycles in 500 ms swing the 10 pixel offset to both sides of the start.
        animation.setInterpolator(new CycleInterpolator(5));
        animation.setDuration(500);
        view.startAnimation(animation);
    }
}
