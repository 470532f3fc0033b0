/*
 * Sets up the USB how-to screen. bindViews adds the screen layout to the toolbar frame and stores
 * two footer texts and two step images in fields. initEvents then uses those fields: it swaps in
 * English step images outside the Chinese locale and links part of each footer text. The website
 * link opens a fixed address through URLSpan, and the help link opens development settings through
 * AppUtil. So bindViews must run before initEvents.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.util.AppUtil;

public class HowToUseUsbActivity extends ToolbarActivity {
    private TextView helpText;
    private TextView websiteText;
    private ImageView stepImageOne;
    private ImageView stepImageTwo;

    @Override
    protected void bindViews(Bundle savedState) {
        super.bindViews(savedState);
        // The lookups below rely on this layout already being added to the screen.
        addContentLayout(R.layout.activity_how_to_use_usb);
        setTitle(R.string.how_to_use_usb);

        websiteText = findViewById(R.id.txt_bottom_web);
        helpText = findViewById(R.id.txt_bottom_help);

        stepImageOne = findViewById(R.id.imgHtuUsbFirstStep);
        stepImageTwo = findViewById(R.id.imgHtuUsbLocateTv);
    }

    private void applyWebsiteLink() {
        String fullText = getString(R.string.enter_website);
        String linkText = "https://www.mirrorapp.example";
        int start = fullText.indexOf(linkText);
        // When indexOf returns -1, end is -1 + 29 = 28, which would give setSpan an invalid
        // negative start. The reset below handles this.
        int end = start + linkText.length();
        // Link the whole text when the address is not part of it
        if (start < 0) {
            start = 0;
            end = fullText.length();
        }
        SpannableString spannableString = new SpannableString(fullText);
        // URLSpan's own onClick opens linkText. updateDrawState replaces the default link look with the
        // accent color and an underline.
        URLSpan span = new URLSpan(linkText) {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                super.onClick(widget);
            }
        };

        spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        websiteText.setText(spannableString);
        // Without LinkMovementMethod the span would still draw in the accent style, but taps would
        // never reach its onClick.
        websiteText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void applyHelpLink() {
        String fullText = getString(R.string.how_to_use_usb_help_text);
        String linkText = getString(R.string.development_settings);
        int start = fullText.indexOf(linkText);
        int end = start + linkText.length();
        // This uses the same fallback as the website link, so a translation that lacks the
        // settings phrase makes the whole help text clickable.
        if (start < 0) {
            start = 0;
            end = fullText.length();
        }
        SpannableString spannableString = new SpannableString(fullText);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                // Passing the activity gives AppUtil a context from which to start the settings
                // screen.
                AppUtil.openDevelopmentSettings(HowToUseUsbActivity.this);
            }
        };
        spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        helpText.setText(spannableString);
        helpText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void initEvents() {
        // In the Chinese locale the step images set by the layout are kept, and only other locales
        // get the _en drawables.
        if (!MirrorApplication.getInstance().isChineseLocale()) {
            stepImageOne.setImageResource(R.drawable.htu_usb_step_1_en);
            stepImageTwo.setImageResource(R.drawable.htu_usb_step_2_en);
        }

        applyWebsiteLink();
        applyHelpLink();
    }

    /**
     * This hook is left empty, so the screen adds nothing here.
     */
    @Override
    protected void initRateListener() {

    }

    @Override
    protected void afterInit() {

    }
}
