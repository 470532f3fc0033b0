/*
 * Displays a notification's title and message, read from the launching intent, in a layout without
 * a title bar that is entered with a fade transition.
 */
package com.obtazo.uicommon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.swiftlink.mirror.R;

public class MessageActivity extends AppCompatActivity
{
    private TextView titleView;
    private TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // This must run before super.onCreate and setContentView, since window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_message);

        titleView = (TextView) findViewById(R.id.textTitle);
        contentView = (TextView) findViewById(R.id.textContent);
        // Both texts stay empty if there is no intent. A missing extra is passed to setText as
        // null.
        String title = "";
        String message = "";

        Intent intent = getIntent();
        if (intent != null)
        {
            title = getIntent().getStringExtra("KEY_NOTIFICATION_TITLE");
            message = getIntent().getStringExtra("KEY_NOTIFICATION_MESSAGE");
        }
        titleView.setText(title);
        contentView.setText(message);
    }
}
