/*
 * An image view that spins itself with a linear rotation animator while some work is in progress
 * and disables itself during the spin. state is 2 when idle and 1 while spinning. startProgress
 * moves it to 1, and the animator's end callback sets it back to 2, re-enables the view and
 * reports false to the listener.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

public class ProgressButton extends AppCompatImageView {
    /**
     * 2 = idle, 1 = spinning; it is reset to 2 only in the animator's end callback.
     */
    public int state;
    private ObjectAnimator rotationAnimator;

    public interface ProgressListener {
        void onProgressStatusChanged(boolean inProgress);
    }

    private ProgressListener progressListener;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Cancelling an animator also fires onAnimationEnd, so stop resets state, re-enables the view
     * and notifies the listener.
     */
    public void stop() {
        rotationAnimator.cancel();
    }

    private void init() {
        state = 2;
        // Ends at 359 rather than 360 so a restart does not repeat the 0-degree frame.
        rotationAnimator = ObjectAnimator.ofFloat(this, "rotation", 0, 359);

        rotationAnimator.setDuration(1000);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);

        rotationAnimator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        state = 2;
                        setEnabled(true);
                        if (progressListener != null) {
                            progressListener.onProgressStatusChanged(false);
                        }
                    }
                });

    }

    /**
     * replay is the number of full turns, so 3 gives repeat count 2 and three 1-second turns.
     * replay <= 0 means INFINITE, which spins until cancelled.
     */
    public void startProgress(int replay) {
        setEnabled(false);

        // While already spinning, a call only disables the view and does not restart the turn
        // count.
        if (state == 2) {
            rotationAnimator.setRepeatCount(replay > 0 ? replay - 1 : ValueAnimator.INFINITE);

            rotationAnimator.start();
            state = 1;
        }
    }
}
