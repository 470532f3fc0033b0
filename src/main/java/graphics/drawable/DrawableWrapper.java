package graphics.drawable;

import android.graphics.drawable.Drawable;

import java.util.Objects;

import com.bumptech.glide.load.engine.Resource;

/**
 * A {@link ResourceHolder} for {@link Drawable Drawables}.
 *
 */
public abstract class DrawableWrapper<T extends Drawable> implements Resource<T> {

    protected final T drawable;

    /**
     * Creates a new {@link ResourceHolder} wrapper for the given
     * {@link Drawable}.
     *
     * @param drawable A {@link Drawable} instance
     */
    public DrawableWrapper(T drawable) {
        this.drawable = Objects.requireNonNull(drawable, "Drawable must not be null!");
    }

    @Override
    public final T get() {

        // Each call builds a new Drawable from the constant state. The wrapped drawable must have
        // a constant state, or this throws NullPointerException.
        return (T) drawable.getConstantState().newDrawable();
    }

}
