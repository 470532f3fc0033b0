/*
 * A clickable text span drawn in the paint's link colour without an underline, which passes taps
 * on to a SpanClickListener.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class NoLineClickableSpan extends ClickableSpan {
    private SpanClickListener onClickListener;

    public NoLineClickableSpan(SpanClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }

    /**
     * 点击事件
     *
     * @param widget
     */
    @Override
    public void onClick(View widget) {
        // Any exception from the listener, including the one thrown when the listener is null, is
        // caught and printed, so a tap does not crash the text view.
        try {
            onClickListener.onSpanClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public interface SpanClickListener {
        void onSpanClick();
    }

}
