/*
 * Screen for starting a file share: two image views, a button and an icon, both open
 * FileSendActivity. The views are looked up in bindViews, and their click handlers are attached in
 * initRateListener.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.swiftlink.mirror.R;

public class ShareFilesActivity extends ToolbarActivity {

    private ImageView sendFileButton;
    private ImageView sendFileIcon;

    private void initTitle() {
        setTitle(R.string.share_file);
        hideRightButton();
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        super.bindViews(savedInstanceState);

        addContentLayout(R.layout.activity_share_files);
        initTitle();

        // initRateListener dereferences both fields, so it would throw a NullPointerException if
        // it ran before these lookups.
        sendFileButton = (ImageView) findViewById(R.id.iv_send_files);
        sendFileIcon = (ImageView) findViewById(R.id.iv_icon_files);
    }

    @Override
    protected void initRateListener() {

        super.initRateListener();
        sendFileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareFilesActivity.this, FileSendActivity.class);
                startActivity(intent);
            }
        });

        // The icon gets the same handler as the button, so tapping either one starts
        // FileSendActivity.
        sendFileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareFilesActivity.this, FileSendActivity.class);
                startActivity(intent);
            }
        });
    }
}
