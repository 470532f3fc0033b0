/*
 * Abstract drawable that is also Animatable and requires subclasses to supply isPlaying and
 * setFrameIndex.
 */
package graphics.drawable;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public abstract class AnimatableDrawable extends Drawable implements Animatable {

    public abstract boolean isPlaying();

    public abstract void setFrameIndex(int frameIndex);

}
