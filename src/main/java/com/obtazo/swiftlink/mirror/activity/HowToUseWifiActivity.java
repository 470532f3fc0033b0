/*
 * Shows the Wi-Fi usage guide and keeps a label with the current network name up to date. Once the
 * views are bound, initData picks locale-specific images, turns part of the guide text into a
 * tappable link, and registers the activity for connectivity and hotspot changes. Each change
 * redraws the network label through CommonUtil, and the registrations are removed again in
 * onDestroy.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.util.CommonUtil;
import com.obtazo.swiftlink.mirror.util.NetworkUtil;

public class HowToUseWifiActivity extends ToolbarActivity implements NetworkUtil.OnApChangedListener,NetworkUtil.OnConnectivityChangedListener {
    private TextView mTxtGoto, mTxtSSID;
    private ImageView mImgScanCode, mImgInstallPc;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        addContentLayout(R.layout.activity_how_to_use_wifi);
        setTitle(R.string.how_to_use);

        mTxtGoto = findViewById(R.id.txtGoto);
        mTxtSSID = findViewById(R.id.txtCurrentSSID);
        mImgScanCode = findViewById(R.id.imgScanCode);
        mImgInstallPc = findViewById(R.id.imgInstallPc);
    }

    @Override
    protected void initViewListener() {

    }

    @Override
    protected void process() {

    }

    @Override
    protected void initData() {
        if (!MirrorApplication.getInstance().isChineseLocale()) {
            // use the English images for non-Chinese locales
            mImgScanCode.setImageResource(R.mipmap.scan_code_en);
            mImgInstallPc.setImageResource(R.mipmap.install_pc_en);
        }

        setDownloadLink();

        // These calls are paired with the unregister calls in onDestroy. Both callbacks do the
        // same thing, so a change of either kind refreshes the label.
        NetworkUtil.getInstance().registerOnConnectivityChangedListener(this,true);
        NetworkUtil.getInstance().registerOnApChangedListener(this,true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        NetworkUtil.getInstance().unregisterOnConnectivityChangedListener(this);
        NetworkUtil.getInstance().unregisterOnApChangedListener(this);
    }

    /**
     * Spans only the link prefix inside the localized guide string. For example, if the prefix is
     * found at index 10, the span runs from 10 to 10 plus the prefix length. If a translation
     * lacks the prefix, the whole text becomes the link.
     */
    private void setDownloadLink() {
        String guideText = getString(R.string.how_to_use_first);
        String linkPrefix = "https://www.download.example";
        int linkStartIndex = guideText.indexOf(linkPrefix);
        int linkEndIndex = linkStartIndex + linkPrefix.length();

        if (linkStartIndex < 0) {
            // link not found, span the whole text
            linkStartIndex = 0;
            linkEndIndex = guideText.length();
        }

        SpannableString ss = new SpannableString(guideText);

        // Tapping anywhere in the span opens the prefix address through the default URLSpan
        // behavior; the override only draws it in the accent color with an underline.
        ss.setSpan(new URLSpan(linkPrefix)
                   {
                       @Override
                       public void updateDrawState(TextPaint ds) {
                           ds.setColor(getResources().getColor(R.color.colorAccent));
                           ds.setUnderlineText(true);
                       }

                       @Override
                       public void onClick(View widget) {
                           super.onClick(widget);
                       }
                   }
                , linkStartIndex, linkEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTxtGoto.setText(ss);
        // Without LinkMovementMethod the TextView would draw the span but would not pass taps to
        // it.
        mTxtGoto.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onConnectivityChanged(boolean isWifi, int type, String iface, String extra) {
        CommonUtil.setSSID(mTxtSSID,this);
    }

    @Override
    public void onApStatusChanged(boolean isEnabled, String ssid, String ip) {
        CommonUtil.setSSID(mTxtSSID,this);
    }
}
