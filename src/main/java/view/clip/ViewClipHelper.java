/*
 * Keeps an optional clip rectangle for a view and invalidates the area covered by the old and new
 * clip when it changes. During drawing applyClip saves and clips the canvas and restoreClip undoes
 * it, so the two must be paired while the clip state is unchanged.
 */
package view.clip;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ViewClipHelper {

    private final View view;

    private boolean clipActive;
    private final RectF currentRect = new RectF();
    private final RectF previousRect = new RectF();

    public ViewClipHelper(@NonNull View view) {
        this.view = view;
    }

    public void setClipBounds(@Nullable RectF bounds) {
        if (bounds == null) {
            if (clipActive) {
                clipActive = false;
                view.invalidate();
            }
            return;
        }

        if (clipActive) {
            previousRect.set(currentRect);
        } else {
            // With no earlier clip the whole view was visible, so its full bounds count as the old
            // area.
            previousRect.set(0, 0, view.getWidth(), view.getHeight());
        }

        clipActive = true;
        currentRect.set(bounds);

        int l = (int) Math.min(currentRect.left, previousRect.left);
        int t = (int) Math.min(currentRect.top, previousRect.top);
        // Example: a 100 by 50 view with no clip, given bounds 10,10,40,30, invalidates
        // 0,0,101,51; the +1 covers fractional edges that the int cast truncates.
        int r = (int) Math.max(currentRect.right, previousRect.right) + 1;
        int b = (int) Math.max(currentRect.bottom, previousRect.bottom) + 1;

        view.invalidate(l, t, r, b);
    }

    public void restoreClip(@NonNull Canvas canvas) {
        if (clipActive) {
            canvas.restore();
        }
    }

    public void applyClip(@NonNull Canvas canvas) {
        if (clipActive) {
            canvas.save();
            canvas.clipRect(currentRect);
        }
    }
}
