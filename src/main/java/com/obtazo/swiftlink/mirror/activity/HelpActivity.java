/*
 * Shows help pages in a WebView and picks the page from the launching intent. A nonzero integer
 * target selects a numbered section of the help index, a URL extra loads that address, and
 * otherwise the help index itself is loaded. The index address depends on whether
 * MirrorApplication reports a Chinese locale. loadUrl configures the WebView and hands every link
 * a page tries to open to an external app.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

public class HelpActivity extends BaseToolbarActivity {
    private WebView webView;
    /**
     * Extra key for the integer section. Zero is both the default when the extra is absent and the
     * value meaning no section.
     */
    private static String TARGET_KEY = "Target";

    /** Extra key for a help page's own address, loaded instead of the help index. */
    private static String URL_KEY = "Url";

    public static void launch(Context context, String url) {
        context.startActivity(new Intent(context, HelpActivity.class).putExtra(URL_KEY, url));
    }

    /**
     * A target of 0 behaves like no target, so initView falls through to the URL extra or the
     * index.
     */
    public static Intent createIntent(Context context, int target) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra(TARGET_KEY, target);
        return intent;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        setContentLayout(R.layout.activity_help);
        setTitle(R.string.str_help);
        setStatusBarColor(R.color.appColorPrimary);
        setTitleColor(Color.WHITE);
        getToolbar().setNavigationIcon(R.drawable.ic_arrow_back);

        webView = findViewById(R.id.help_page);
        // Any exception while reading extras or loading is only printed, and the page is left
        // blank.
        try {
            int target = getIntent().getIntExtra(TARGET_KEY, 0);
            if(target != 0) {
                loadPage(target);
            }
            else if (getIntent().getStringExtra(URL_KEY) != null) {
                loadUrl(getIntent().getStringExtra(URL_KEY));
            }
            else {
                loadUrl(getHelpUrl());
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses between two index addresses by locale. loadPage appends its query to whichever one
     * is chosen.
     */
    private String getHelpUrl() {
        if(MirrorApplication.getInstance().isChineseLocale()) {
            return "https://www.help-cn.example/inapp/index.html";
        }
        else
            return "https://www.help.example/inapp/index.html";
    }

    protected void loadUrl(String url) {
        try {
            // Returns quietly if called before initView has found the WebView.
            if (webView == null) { return; }

            WebSettings webSettings = webView.getSettings();
            // JavaScript is enabled for the help pages. Wide viewport with overview mode fits the
            // page width to the screen, and every zoom control is turned off.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
            webSettings.setLoadsImagesAutomatically(true);

            webView.setWebViewClient(new WebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                }

                public void onPageFinished(WebView view, String url)  {
                    // Posting defers the scroll until the callback has returned, so each finished
                    // page is shown from its top.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.scrollTo(0, 0);
                        }
                    });
                }

                // Links of every scheme, such as http, https, mailto, tel and market, are handed to
                // the matching external app. A null address is passed to this WebView. Both paths
                // return true, so the WebView never handles a link on its own.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception ex) {
                            Log.i(TAG, "open uri fail " + ex.toString());
                        }
                        return true;
                    }
                    view.loadUrl(url);
                    return true;
                }
            });

            webView.loadUrl(url);
        }
        catch(Exception ex) {
            Log.e("DiscoveryFragment", ex.toString());
        }
    }

    public void loadPage(int index) {
        // Example: index 2 with a non-Chinese locale loads the non-Chinese index page with the
        // query ?index=2 appended.
        loadUrl(getHelpUrl() + "?index=" + index);
    }
}
