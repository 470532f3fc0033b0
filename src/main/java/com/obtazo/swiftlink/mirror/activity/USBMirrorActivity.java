/*
 * Shows the USB mode screen by adding its layout to the toolbar activity and setting the title.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.os.Bundle;

import com.obtazo.swiftlink.mirror.R;

public class USBMirrorActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addContentLayout(R.layout.activity_usbmirror);
        setTitle(R.string.usb_mode);
    }
}
