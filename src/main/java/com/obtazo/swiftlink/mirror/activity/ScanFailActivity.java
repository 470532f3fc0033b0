/*
 * Help screen shown after a failed scan. Feature types 3 and 7 get the file variant of the
 * description text and of the step intro; all other types get the default. The finish button
 * returns RESULT_OK with FINISH_TYPE 2, while back finishes with no result set, so the caller sees
 * Android's default canceled result. The screen also closes itself when a GetQRPairedDeviceEvent
 * arrives over EventBus; it registers in initListeners and unregisters in onDestroy.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.digitalgallery.Events;
import com.obtazo.swiftlink.mirror.ui.ScanFailIntroduceView;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanFailActivity extends BaseToolbarActivity {

    private ScanFailIntroduceView introView;
    private Button actionButton;
    private ImageView helpImage;
    private TextView tipText;
    private Logger log = Logger.getLogger(ScanFailActivity.class);

    public static Intent createIntent(Activity activity, boolean isFromKind, int featureType) {
        Intent intent = new Intent(activity, ScanFailActivity.class);
        intent.putExtra("FROM_KIND", isFromKind);
        intent.putExtra("FROM_FEATURE", featureType);

        return intent;
    }

    private boolean fromKind = false;
    private int featureType;

    protected long startTime = 0;


    private void setupView() {
        setTitle(R.string.qiyi_tv_connection_tips_dialog);
        setLeftButtonEnabled(true);
        hideLeftButton();
        // Finishes without calling setResult, unlike the finish button.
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
        EventBus.getDefault().register(this);
        // FROM_FEATURE defaults to 1 when it is absent, which selects the default texts.
        fromKind = getIntent().getBooleanExtra("FROM_KIND", false);

        TextView tvDesc = findViewById(R.id.tv_desc);

        featureType = getIntent().getIntExtra("FROM_FEATURE", 1);

        if (featureType == 3 || featureType == 7) {
            // The [Product_Name] placeholder in the string resource is replaced with the app name.
            tvDesc.setText(getString(R.string.terminal_scan_fail_tips_file).replace("[Product_Name]", getString(R.string.app_name)));
        } else {
            tvDesc.setText(getString(R.string.terminal_scan_fail_tips).replace("[Product_Name]", getString(R.string.app_name)));
        }

        setTitle(R.string.product_step1_title);
        // Relies on introView having already been bound in initData.
        introView.setupIntro(featureType == 3 || featureType == 7);
    }



    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setContentLayout(R.layout.activity_scan_fail);


        introView = findViewById(R.id.step_guide_view);
        actionButton = findViewById(R.id.finish_button);
        tipText = findViewById(R.id.note_btn);
        helpImage = findViewById(R.id.wechat_help_btn);

        setupView();
    }
    @Override
    protected void initViews() {
        super.initViews();


        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // FINISH_TYPE 2 together with RESULT_OK tells the caller which button closed the
                // screen.
                intent.putExtra("FINISH_TYPE", 2);
                ScanFailActivity.this.setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MirrorApplication.getInstance().openWechatHelp();
            }
        });
        tipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MirrorApplication.getInstance().openWechatHelp();
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaSendEvent(Events.GetQRPairedDeviceEvent event) {
        finish();
    }

}
