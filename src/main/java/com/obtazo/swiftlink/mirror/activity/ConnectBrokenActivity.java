/*
 * Screen shown when a connection is broken. newIntent builds a launch intent carrying a server
 * address and port, but returns null when called within 500 ms of its previous successful call, so
 * callers must check for null. initData sets the layout, hides the toolbar's left button and wires
 * the support link to open a language-dependent help page. initViews wires the close button and
 * the support icon using views found in initData, so initData must run first.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.UiUtil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import java.util.Locale;

import org.apache.log4j.Logger;

public class ConnectBrokenActivity extends BaseToolbarActivity {


    private Button closeButton;
    private TextView supportLink;
    private ImageView supportIcon;

    private static Logger classLogger = Logger.getLogger(ConnectBrokenActivity.class);

    /**
     * Static, so the 500 ms window is shared by every caller. It is updated only when an intent is
     * actually returned.
     */
    private static long lastLaunchTime = 0L;

    public static Intent newIntent(Activity launcherActivity, String serverAddress, String port) {

        // Example: a call at t = 1000 returns an intent, a call at 1300 returns null, and a call
        // at 1600 (600 ms later) returns an intent again.
        if (System.currentTimeMillis() - lastLaunchTime < 500) {
            return null;
        }
        lastLaunchTime = System.currentTimeMillis();
        Intent launcherIntent = new Intent(launcherActivity, ConnectBrokenActivity.class);
        launcherIntent.putExtra("KEY_IP", serverAddress);
        launcherIntent.putExtra("KEY_PORT", port);
        return launcherIntent;
    }

    private void setupActionBar() {
        setTitle(R.string.activity_qrcode_connect_broken_title_text);
        // The left button is enabled and then hidden. The back action just finishes the activity.
        setLeftButtonEnabled(true);
        hideLeftButton();
        setBackAction(new NavigationCallback() {
            @Override
            public void onTriggered() {
                finish();
            }
        });
    }

    @Override
    protected void initListeners() {
        super.initListeners();

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setContentLayout(R.layout.activity_connect_broken);
        setupActionBar();
        closeButton = (Button) findViewById(R.id.btn_close);
        supportIcon = (ImageView) findViewById(R.id.iv_wechat_icon);
        supportLink = (TextView) findViewById(R.id.tv_support);
        UiUtil.setUnderline(supportLink,getString(R.string.text_support));
        supportLink.setOnClickListener(new View.OnClickListener() {
            // The language is read once, when the listener is built in initData, not on each
            // click.
            String language = Locale.getDefault().getLanguage();
            String url ;
            @Override
            public void onClick(View view) {
                try {
                    // A language of "zh" selects the regional help page. Any other language uses
                    // the default page.
                    if(language.equals("zh")) {
                        url = "https://mirror-vendor-cn.example/inapp/index.html?index=302";
                    }else{
                        url = "https://mirror-vendor.example/inapp/index.html?index=302";
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                } catch (Exception e) {
                    // Failures such as no app being able to handle the view intent are printed and
                    // swallowed, so the click does nothing.
                    e.printStackTrace();
                }
            }
        });
        supportLink.setClickable(true);
    }

    @Override
    protected void initViews() {
        super.initViews();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        supportIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help action is delegated to the application object.
                MirrorApplication.getInstance().openWechatHelp();
            }
        });
    }

    @Override
    protected int getConnectType() {
        return 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        classLogger.info("onDestory");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
