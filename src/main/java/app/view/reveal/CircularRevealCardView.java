/*
 * A MaterialCardView that is declared as a CircularRevealWidget. Its constructors, draw and
 * isOpaque pass straight to MaterialCardView, so the card draws and reports opacity as a plain
 * card.
 */
package app.view.reveal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.circularreveal.CircularRevealWidget;

public class CircularRevealCardView extends MaterialCardView implements CircularRevealWidget {
    public CircularRevealCardView(Context context) {
        // Passing null attrs leaves the card on its default style with no XML attributes.
        this(context, null);
    }

    public CircularRevealCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void buildCircularRevealCache() {
        throw null;
    }

    @Override
    public void destroyCircularRevealCache() {
        throw null;
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the superclass drawing runs; no reveal clip or overlay is added.
        super.draw(canvas);
    }

    @Nullable
    public Drawable getCircularRevealOverlayDrawable() {
        throw null;
    }

    @Override
    public int getCircularRevealScrimColor() {
        throw null;
    }

    @Override
    @Nullable
    public RevealInfo getRevealInfo() {
        throw null;
    }

    @Override
    public boolean isOpaque() {
        return super.isOpaque();
    }

    @Override
    public void setCircularRevealOverlayDrawable(@Nullable Drawable drawable) {
        throw null;
    }

    @Override
    public void setCircularRevealScrimColor(@ColorInt int color) {
        throw null;
    }

    @Override
    public void setRevealInfo(@Nullable RevealInfo revealInfo) {
        throw null;
    }
}
