/*
 * A LinearLayout with no behaviour of its own, offering only the code and XML constructors, which
 * pass straight to the parent.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DeviceDiscoverView extends LinearLayout {

    public DeviceDiscoverView(Context context) {
        super(context);
    }

    public DeviceDiscoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
