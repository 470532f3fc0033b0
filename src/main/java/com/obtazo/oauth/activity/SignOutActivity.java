/*
 * Signs the user out of the identity provider in a WebView. initParamsFromIntent builds a logout
 * URL from the client id and redirect URI in the launching Intent, and handleWebView clears
 * cookies and loads that URL. When a navigation reaches the redirect URI, the listener held by
 * OAuthManager is told that sign-out completed, and the activity closes. initView must call
 * initParamsFromIntent first, because handleWebView reads both values it sets.
 */
package com.obtazo.oauth.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtazo.oauth.OAuthManager;
import com.obtazo.oauth.OAuthUtils;
import com.obtazo.oauth.R;
import com.obtazo.tuneitupcommon.activity.ToolbarActivity;

public class SignOutActivity extends ToolbarActivity {
    private String mRedirectUrl = null;
    private String mOAuthLogoutUrl = null;
    private String mCodeVerifier = null;
    /**
     * Filled with the client id twice, once as client_id and once as state, followed by the
     * redirect URI.
     */
    private static String sLogoutUrlFormat = "https://login.vendor.example/oauth/logout?" +
            "client_id=%s&state=%s&redirect_uri=%s";
    private WebView mWebView;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        setContentLayout(R.layout.activity_oauth);
        initParamsFromIntent();
        handleWebView();
        setSubTitle(R.string.oauth_sign_out);
        setBackArrow(new IOnBackPress() {
            @Override
            public void onBackPress() {
                onBackPressed();
            }
        });
    }

    private void initParamsFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String clientId = intent.getStringExtra("client_id");
            String redirectUrl = intent.getStringExtra("redirect_uri");
            mCodeVerifier = intent.getStringExtra("code_verifier");
            mRedirectUrl = redirectUrl;
            // For example, client "app" and redirect "app%3A%2F%2Fcb" give the query
            // "client_id=app&state=app&redirect_uri=app%3A%2F%2Fcb". The redirect is inserted
            // unchanged, so it must already be query-encoded. A missing extra appears as the text
            // "null".
            mOAuthLogoutUrl = String.format(sLogoutUrlFormat, clientId, clientId, redirectUrl);
        }
    }

    private void handleWebView() {
        mWebView = findViewById(R.id.webView);
        try {
            // Clears every cookie in the app-wide store before the logout page loads. A failure
            // here is only logged.
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    Log.d("CookieManager", "Clear cookie");
                }
            });
        } catch (Exception exception) {
            Log.d("handleWebView", "Clear cookie failed");
        }
        WebSettings webSettings = mWebView.getSettings();
        // Enable javascript.
        webSettings.setJavaScriptEnabled(true);
        // Enable javascript open windows automatically.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Set auto screen adjust.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Disable zoom
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        // Enable domStorage
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String redirectUrl = OAuthUtils.decode(mRedirectUrl);
                // The match is a case-insensitive prefix check, so query parameters appended to
                // the redirect still count as reaching it.
                if (url.toLowerCase().startsWith(redirectUrl.toLowerCase())) {
                    // 3 is the sign-out action
                    OAuthManager.getInstance().getOAuthListener().onComplete(3, null);
                    SignOutActivity.this.finish();
                    // Returning true keeps the WebView from loading the redirect target. Every
                    // other URL returns false and loads normally.
                    return true;
                }
                return false;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("------", "onPageStarted:" + url);
            }

            public void onPageFinished(WebView view, String url) {
                // The scroll reset is posted so it runs after this callback returns.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.scrollTo(0, 0);
                    }
                });
                Log.i("------", "onPageFinished:" + url);
            }
        });
        Log.i("------", "mOAuthUrl:" + mOAuthLogoutUrl);
        mWebView.loadUrl(mOAuthLogoutUrl);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // The WebView is detached from its parent before destroy. The field is then nulled, so
            // onBackPressed falls through to the normal back action.
            mWebView.clearHistory();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.loadUrl("about:blank");
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack(); // goBack()表示返回webview的上一页面
        } else {
            super.onBackPressed();
        } // Webview不存在或者webview中的页面不能后退，则会调用系统的返回键功能
    }
}
