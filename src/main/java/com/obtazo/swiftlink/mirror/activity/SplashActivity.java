/*
 * Agreement screen that the user can leave only by accepting. The agreement text gets two
 * clickable links, one opening the privacy page and one opening the terms page. Pressing the agree
 * button stores consent in AgreementPrefs and finishes. initData finds the views and builds the
 * links before initViews attaches the button listener, which needs agreeButton to be set already.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.AgreementPrefs;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

public class SplashActivity extends BaseActivity {


    private TextView agreementText;
    private Button agreeButton;


    /**
     * The link builder matches each Link by its text inside agreementText, so the agreement string
     * must contain the privacy and terms titles verbatim for the spans to appear. Must run after
     * agreementText is found.
     */
    private void setupAgreementText() {
        // 创建隐私政策的可点击文本
        Link privacyBuilder = new Link(getString(R.string.title_privacy))
                .setTextColor(Color.parseColor("#FF6E6E6E"))
                .setTextColorOfHighlightedLink(Color.parseColor("#0D3D0C"))
                .setHighlightAlpha(.4f)
                .setUnderlined(true)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        // Opens the privacy page on top of this screen, so returning from it comes
                        // back here.
                        Intent i = new Intent(SplashActivity.this, PrivacyActivity.class);
                        startActivity(i);
                    }
                });

        // 创建条款的可点击文本
        Link termsBuilder = new Link(getString(R.string.title_terms))
                .setTextColor(Color.parseColor("#FF6E6E6E"))
                .setTextColorOfHighlightedLink(Color.parseColor("#0D3D0C"))
                .setHighlightAlpha(.4f)
                .setUnderlined(true)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        Intent i = new Intent(SplashActivity.this, TermsActivity.class);
                        startActivity(i);
                    }
                });

        // 使用链式调用创建复杂的可点击文本
        LinkBuilder.on(agreementText)
                .addLink(privacyBuilder)
                .addLink(termsBuilder)
                .build();
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void afterCreate() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initData(Bundle bundle) {
        // The views are looked up here, because initViews uses agreeButton and would fail if it
        // were still null.
        setStatusBarColor(this, R.color.white);
        agreementText = (TextView)findViewById(R.id.agreement_text);
        agreeButton = (Button)findViewById(R.id.agree_button);
        // 设置文本内容
        setupAgreementText();
    }

    @Override
    protected void initViews() {
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is saved before finishing, so the stored flag is set by the time this
                // screen closes.
                AgreementPrefs.getInstance(app).setAgree(true);
                finish();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }
}
