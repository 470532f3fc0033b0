package com.obtazo.swiftlink.mirror.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.feedback.CreateFeedbackActivity;
import com.obtazo.swiftlink.mirror.ui.ToggleItem;
import analytics.Analytics;

/**
 * Settings screen whose rows each open another screen or hand off to another app; Help, Feedback
 * and Rate me log an event first, About and Share do not.
 */
public class SettingActivity extends BaseToolbarActivity {
    private ToggleItem toggleShareMe;
    private ToggleItem toggleRateMe;
    private ToggleItem toggleAbout;
    private ToggleItem toggleFeedback;
    private ToggleItem toggleHelp;

    @Override
    protected void initData() {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // The layout must be set before the lookups below, or findViewById returns null and
        // setting the listeners fails.
        setContentLayout(R.layout.activity_setting);
        setTitle(R.string.setting);

        toggleShareMe = (ToggleItem) findViewById(R.id.toggleShareMe);
        toggleRateMe = (ToggleItem) findViewById(R.id.toggleRateMe);
        toggleAbout = (ToggleItem) findViewById(R.id.toggleAbout);
        toggleFeedback = (ToggleItem) findViewById(R.id.toggleFeedback);
        toggleHelp = (ToggleItem) findViewById(R.id.toggleHelp);

        toggleHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEventName("Help");
                Intent intent = new Intent(SettingActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });

        toggleAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });
        toggleFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEventName("Feedback");
                Intent intent = new Intent(SettingActivity.this, CreateFeedbackActivity.class);
                startActivity(intent);
            }
        });

        toggleShareMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared text is three lines: the greeting, the body, then the site link.
                String shareBodyHi = getResources().getString(R.string.share_body_hi) + "\n";
                String shareBody = shareBodyHi + getResources().getString(R.string.share_body) + "\nhttps://www.app-site.example/index.html";
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The chooser reuses this activity's title as its heading.
                startActivity(Intent.createChooser(intent, getTitle()));
            }
        });
        toggleRateMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEventName("Rate me");
                // If no installed app handles the market scheme, startActivity throws, and the
                // error is only logged, so the tap does nothing.
                try {
                    // The store page is looked up by this app's own package name.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, uri);
                    googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(googlePlayIntent);
                } catch (Exception e) {
                    Log.e("mToggleRateMe : ", e.toString());
                }
            }
        });
    }

    @Override
    protected void releaseData() {

    }
}
