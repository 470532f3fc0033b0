/*
 * Paints the whole clip area of a canvas with a shader through its own Paint, using a
 * PaintFlagsDrawFilter during that draw only. Alpha and the colour filter are kept on that same
 * Paint.
 */
package app.drawable;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class ShaderDrawable extends Drawable {
    private final DrawFilter drawFilter;
    private final Paint paint;
    private Shader shader;

    /**
     * Paint flags in clearBits are removed from, and those in setBits added to, each paint drawn
     * while the filter is set, for example clearing or setting Paint.FILTER_BITMAP_FLAG.
     */
    public ShaderDrawable(int clearBits, int setBits) {
        this.paint = new Paint();
        this.drawFilter = new PaintFlagsDrawFilter(clearBits, setBits);
    }

    /**
     * Returns the argument, not the previous shader, and does not call invalidateSelf, so the
     * caller must invalidate to see the change.
     */
    public Shader setShader(Shader shader) {
        if (this.shader != shader) {
            this.shader = shader;
        }
        return shader;
    }

    @Override
    public void draw(Canvas canvas) {
        // With no shader set, nothing is drawn.
        if (null != this.shader) {
            int saveCount = canvas.save();
            DrawFilter previousFilter = canvas.getDrawFilter();
            canvas.setDrawFilter(this.drawFilter);
            this.paint.setShader(this.shader);
            canvas.drawPaint(this.paint);
            // Putting back the previous filter keeps the flag changes from reaching later drawing
            // on the same canvas.
            canvas.setDrawFilter(previousFilter);
            canvas.restoreToCount(saveCount);
        }
    }

    @SuppressLint({"Override"})
    @Override
    public ColorFilter getColorFilter() {
        return this.paint.getColorFilter();
    }

    @Override
    public int getOpacity() {
        // The shader's pixels could be opaque or translucent, so no format is claimed.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }
}
