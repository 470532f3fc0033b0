/*
 * Image view the user can drag around inside its parent, with a short gesture treated as a click.
 * onTouchEvent keeps the last raw screen position between events and moves the view by each delta,
 * keeping it inside the parent's bounds. It also sums the deltas so that ACTION_UP can tell a tap
 * from a drag.
 */
package com.obtazo.swiftlink.mirror.ui.ImgView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

public class DraggableImageView extends AppCompatImageView {

    private float lastTouchX;
    private float lastTouchY;

    /**
     * Signed sums of the movement in the current gesture, reset on each ACTION_UP.
     */
    private float totalDragX = 0f;
    private float totalDragY = 0f;

    public DraggableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because, unlike event.getX(), they don't change
                // when the view itself moves.
                lastTouchX = event.getRawX();
                lastTouchY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();

                rawX = Math.max(0, rawX);
                rawY = Math.max(0, rawY);
                // Movement delta
                float moveX = rawX - lastTouchX;
                float moveY = rawY - lastTouchY;

                // Track total drag distance
                totalDragX += moveX;
                totalDragY += moveY;

                // Boundary clamp
                ViewGroup parent = (ViewGroup) getParent();

                float newX = getX() + moveX;
                float newY = getY() + moveY;

                newX = Math.max(0, newX);
                newY = Math.max(0, newY);

                // For a 100 px wide view in a 400 px wide parent, x is held between 0 and 300, so
                // the view never passes the parent's left or right edge.
                newX = Math.min(
                        newX,
                        parent.getWidth() - getWidth()
                );
                newY = Math.min(
                        newY,
                        parent.getHeight() - getHeight()
                );

                setX(newX);
                setY(newY);

                lastTouchX = rawX;
                lastTouchY = rawY;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Another finger is still down, so the gesture continues.
                break;

            case MotionEvent.ACTION_UP:
                lastTouchX = event.getRawX();
                lastTouchY = event.getRawY();

                // If movement is tiny → treat as click
                if (Math.abs(totalDragX) < 10 && Math.abs(totalDragY) < 10) {
                    callOnClick();
                }

                // Reset drag tracking
                totalDragX = 0;
                totalDragY = 0;
                break;
        }

        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
