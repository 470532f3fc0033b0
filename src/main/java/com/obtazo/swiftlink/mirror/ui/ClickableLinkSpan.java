/*
 * A ClickableSpan that passes taps to a supplied listener and draws the link in the paint's link
 * colour without an underline.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

public class ClickableLinkSpan extends ClickableSpan {
    public interface OnLinkClickListener{
        void onLinkClick();
    }

    private   OnLinkClickListener listener;
   public ClickableLinkSpan(OnLinkClickListener listener){
       this.listener = listener;
   }
    @Override
    public void onClick(@NonNull View view) {
        // An exception thrown by the listener is printed and swallowed, so a tap never passes it
        // on to the text view.
        try {
            listener.onLinkClick();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
}
