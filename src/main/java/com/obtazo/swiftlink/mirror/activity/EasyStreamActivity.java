/*
 * Shows a static screen: the easy-stream layout placed under the toolbar with its title set, and
 * nothing else.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.os.Bundle;

import com.obtazo.swiftlink.mirror.R;

public class EasyStreamActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addContentLayout(R.layout.activity_easy_stream);
        setTitle(R.string.easy_stream);
    }
}
