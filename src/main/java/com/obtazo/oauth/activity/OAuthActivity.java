/*
 * Runs the browser part of an OAuth sign-in that uses a code challenge and verifier. The launching
 * Intent supplies the endpoint, client, scope, redirect URI, challenge and verifier, and
 * initParamsFromIntent turns them into one authorize URL. handleWebView clears cookies, configures
 * the WebView, loads that URL and watches each navigation. When a navigation reaches the redirect
 * URI, that URL and the stored verifier go to OAuthManager.processAccessToken, and the activity
 * closes once that reports completion or an error. initView must call initParamsFromIntent before
 * handleWebView, which reads mOAuthUrl and mRedirectUrl.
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

import com.obtazo.oauth.OAuthListener;
import com.obtazo.oauth.OAuthManager;
import com.obtazo.oauth.OAuthUtils;
import com.obtazo.oauth.R;
import com.obtazo.tuneitupcommon.activity.ToolbarActivity;

import java.util.HashMap;

public class OAuthActivity extends ToolbarActivity {
    private String mRedirectUrl = null;
    private String mOAuthUrl = null;
    private String mCodeVerifier = null;
    /**
     * Filled positionally by initParamsFromIntent. Values are inserted exactly as given, with no
     * encoding applied here.
     */
    private static String sRedirectUrlFormat = "%s?response_type=%s&client_id=%s&scope=%s&redirect_uri=%s&code_challenge=%s&code_challenge_method=%s";
    private WebView mWebView;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        setContentLayout(R.layout.activity_oauth);
        initParamsFromIntent();
        handleWebView();
        setSubTitle(R.string.oauth_sign_in);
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
            String host = intent.getStringExtra("host");
            String responseType = intent.getStringExtra("response_type");
            String clientId = intent.getStringExtra("client_id");
            String scope = intent.getStringExtra("scope");
            String redirectUrl = intent.getStringExtra("redirect_uri");
            String codeChallenge = intent.getStringExtra("code_challenge");
            String codeChallengeMethod = intent.getStringExtra("code_challenge_method");
            mCodeVerifier = intent.getStringExtra("code_verifier");
            mRedirectUrl = redirectUrl;
            // For example, host "H", type "code", client "app", scope "openid", redirect
            // "app%3A%2F%2Fcb", challenge "xyz" and method "S256" give
            // "H?response_type=code&client_id=app&scope=openid&redirect_uri=app%3A%2F%2Fcb&code_challenge=xyz&code_challenge_method=S256".
            // A missing extra appears as the text "null".
            mOAuthUrl = String.format(sRedirectUrlFormat, host, responseType, clientId, scope, redirectUrl,
                    codeChallenge, codeChallengeMethod);
        }
    }

    private void handleWebView() {
        mWebView = findViewById(R.id.webView);
        try {
            // Clears every cookie in the app-wide cookie store, so the sign-in page does not see a
            // session left by an earlier login. A failure here is only logged.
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
                // The prefix match ignores case, so query parameters appended after the redirect
                // URI still match.
                if (url.toLowerCase().startsWith(redirectUrl.toLowerCase())) {
                    // The full redirect URL and the verifier that pairs with the challenge sent
                    // earlier both go to OAuthManager.processAccessToken.
                    OAuthManager.getInstance().processAccessToken(url, mCodeVerifier, new OAuthListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(int action, HashMap<String, String> data) {
                            OAuthActivity.this.finish();
                        }

                        @Override
                        public void onError(int action, Throwable i) {
                            OAuthActivity.this.finish();
                        }

                        // A cancel leaves the activity open.
                        @Override
                        public void onCancel(int action) {

                        }
                    });
                    // Returning true stops the WebView from loading the redirect target itself.
                    // Every other URL returns false and loads normally.
                    return true;
                }
                return false;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("------", "onPageStarted:" + url);
            }

            public void onPageFinished(WebView view, String url) {
                // The scroll reset is posted so it runs after this callback returns rather than
                // during it.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.scrollTo(0, 0);
                    }
                });
                Log.i("------", "onPageFinished:" + url);
            }
        });
        Log.i("------", "mOAuthUrl:" + mOAuthUrl);
        mWebView.loadUrl(mOAuthUrl);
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
