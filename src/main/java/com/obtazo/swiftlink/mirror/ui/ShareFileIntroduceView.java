/*
 * Supplies a fixed set of four introduction entries for the inherited IntroduceView by filling its
 * shared introduceItems list from string, drawable and color resources, pairing each entry with
 * one of the listener fields it inherits.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.obtazo.swiftlink.mirror.R;

public class ShareFileIntroduceView extends IntroduceView{
    /**
     * Two-argument form is the one layout inflation calls, so the view can be declared in XML.
     */
    public ShareFileIntroduceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Appends four entries to the inherited items list in this order. The first and last both
     * reuse clickedListener, while the middle two take wifiSettingsListener and clickListener.
     */
    @Override
    public void populateItems() {
        // Each item takes a title, an icon, a description, black text color and a listener; add
        // appends without clearing, so every call adds four more entries.
        introduceItems.add(new IntroduceItem(getResources().getString(R.string.switch_switch), R.drawable.shake,
                getResources().getString(R.string.shake_text), getResources().getColor(R.color.black), clickedListener));
        introduceItems.add(new IntroduceItem(getResources().getString(R.string.set_to_browser), R.drawable.set_to_browser,
                getResources().getString(R.string.set_to_browser_introduction), getResources().getColor(R.color.black), wifiSettingsListener));
        introduceItems.add(new IntroduceItem(getResources().getString(R.string.set_to_browser_custom), R.drawable.set_to_browser_custom_settings,
                getResources().getString(R.string.set_to_browser_custom_introduction), getResources().getColor(R.color.black), clickListener));
        introduceItems.add(new IntroduceItem(getResources().getString(R.string.what_text), R.drawable.what,
                getResources().getString(R.string.what_text_introduction), getResources().getColor(R.color.black), clickedListener));
    }
}
