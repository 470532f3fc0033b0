package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the speed test's live rate; the value is bytes per millisecond (about KB/s).
 */
public class InternetSpeedView extends TextView {

    public InternetSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setRealTimeValue(0f);
    }

    public void setRealTimeValue(float value) {
        setText(String.format(Locale.US, "%.0f KB/s", value));
    }
}
