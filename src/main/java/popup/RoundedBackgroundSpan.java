/*
 * Replaces its text range with an icon followed by that same text. getSize reserves the icon's
 * width, the gap and the measured text width, and draw paints the icon centred between the line's
 * top and bottom, then the text shifted right by that same amount. The icon's bounds must be set
 * before layout, because both methods read them.
 */
package popup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * Draws an icon (its bounds set by the caller) in front of the spanned text, offsetPx apart.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    private final Drawable icon;
    private final int offsetPx;

    public RoundedBackgroundSpan(Drawable icon, int offsetPx) {
        this.icon = icon;
        this.offsetPx = offsetPx;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // A 24 px wide icon, an 8 px offset and text measuring 40.4 px give 24 + 8 + 40 = 72 px.
        return icon.getBounds().width() + offsetPx + Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.save();
        // Centres the icon vertically: top 0, bottom 40 and a 24 px tall icon give a shift of (0 +
        // 40 - 24) / 2 = 8; save and restore keep this translation from moving the text drawn
        // after it.
        canvas.translate(x, (top + bottom - icon.getBounds().height()) / 2f);
        icon.draw(canvas);
        canvas.restore();
        canvas.drawText(text, start, end, x + icon.getBounds().width() + offsetPx, y, paint);
    }
}
