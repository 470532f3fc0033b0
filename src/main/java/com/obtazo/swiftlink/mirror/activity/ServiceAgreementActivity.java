/*
 * Shows the service agreement as a web page in a WebView, with a progress dialog that is shown
 * while each page loads and hidden when it finishes. The dialog is created in bindViews; afterInit
 * sets up the WebView and starts the load. onDestroy releases both: it dismisses the dialog, then
 * empties, detaches and destroys the WebView.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtazo.swiftlink.mirror.R;

public class ServiceAgreementActivity extends ToolbarActivity {
    private WebView webView;
    private ProgressDialog progressDialog;

    @Override
    protected void initEvents() {
    }

    @Override
    protected void initRateListener() {
        super.initRateListener();
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        super.bindViews(savedInstanceState);
        addContentLayout(R.layout.activity_service_agreement);
        setTitle(R.string.service_agreement);
        // Created once here; the WebViewClient callbacks below show and dismiss this same instance
        // for every page, so it is not recreated per load.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void afterInit() {
        webView = (WebView) findViewById(R.id.license_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Wide viewport plus overview mode makes a page designed for desktop width start zoomed
        // out to fit the screen width.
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
                // onDestroy sets the field to null, so this check avoids a null dereference if a
                // callback arrives after that.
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

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every link is loaded in this same WebView. Returning true tells the WebView that
                // the load has already been handled here, so the link never opens in another app.
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        webView.loadUrl("https://www.app.example/license/terms.html");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity goes away leaks its window, so it is dismissed
        // before the reference is dropped.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // Loading blank content first replaces the current page. The view is then detached from
        // its parent before destroy(). The field is nulled last, so nothing may use webView after
        // this method.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        webView.clearHistory();
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        webView = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();


    }


}
