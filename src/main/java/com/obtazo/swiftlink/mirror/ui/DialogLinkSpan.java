/*
 * A clickable text span that hands each tap to a LinkClickListener and draws itself in the paint's
 * link color with no underline.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class DialogLinkSpan extends ClickableSpan {
    private LinkClickListener dialog;

    public DialogLinkSpan(LinkClickListener dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View widget) {
        // Exceptions from the listener are printed and swallowed rather than passed on to the text
        // view.
        try {
            dialog.onLinkClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }

    public interface LinkClickListener {
        void onLinkClick();
    }
}
