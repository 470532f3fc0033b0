/*
 * Shows the terms page in a WebView placed below the toolbar from ToolbarActivity, with a progress
 * dialog shown while each page loads. bindViews adds the web view layout under the toolbar,
 * afterInit sets up the WebView and starts the load, and onDestroy dismisses the dialog and tears
 * the WebView down.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtazo.swiftlink.mirror.R;

public class TermsActivity extends ToolbarActivity {

    private WebView webView;
    private ProgressDialog progressDialog;

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        // The superclass call must come first because it looks up the content container that
        // addContentLayout inflates into.
        super.bindViews(savedInstanceState);
        this.addContentLayout(R.layout.activity_web_view);
        this.setTitle(R.string.settings_terms);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void initRateListener() {
        super.initRateListener();
    }


    @Override
    protected void afterInit() {
        // The WebViewClient callbacks below show and dismiss this dialog. They check for null
        // because onDestroy clears this field.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.message_loading));
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            // Returning true after loading the URL here keeps every followed link inside this
            // WebView instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });

        webView.loadUrl("https://www.mirror-terms.example/license/terms.html");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // Teardown order: blank the page and drop its history, detach the view from its parent,
        // clear the client so no more callbacks reach the dialog code, then destroy. Android
        // expects a WebView to be removed from the view hierarchy before destroy is called.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        webView.clearHistory();
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
        super.onDestroy();
    }
}
