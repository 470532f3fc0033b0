/*
 * Shows the account profile page in a WebView and, when the user leaves, checks whether the stored
 * login is still valid. Both the toolbar arrow and the system back key go through checkProfile. It
 * shows a progress view, asks OAuthManager for the user info and closes the activity only after
 * the reply; a status of 400 or above logs the account out through AccountApplication. The
 * visibility of waitProgress doubles as the "check in progress" flag. Cookies are cleared before
 * the page loads.
 */
package com.obtazo.oauth.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtazo.oauth.AccountApplication;
import com.obtazo.oauth.OAuthManager;
import com.obtazo.oauth.R;
import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.UserInfo;
import com.obtazo.tuneitupcommon.activity.ToolbarActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends ToolbarActivity {
    /**
     * A fixed page loaded by handleWebView; no token or parameters are added to it here.
     */
    private String mProfileUrl = "https://login.vendor.example/oauth/profile";
    private WebView mWebView;
    /**
     * Must be GONE until the first back press, because checkProfile treats any other state as a
     * check already running.
     */
    private View waitProgress;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        setContentLayout(R.layout.activity_oauth_profile);
        waitProgress = findViewById(R.id.waitProgress);
        handleWebView();
        setSubTitle(R.string.oauth_account);
        setBackArrow(new IOnBackPress() {
            @Override
            public void onBackPress() {
                checkProfile();
            }
        });
    }

    private void handleWebView() {
        mWebView = findViewById(R.id.webView);
        try {
            // Clears every cookie in the app-wide store before the profile page loads. A failure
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
                // This branch only logs. The method returns false for every URL, so the WebView
                // loads all navigations itself.
                if (url.toLowerCase().startsWith("/".toLowerCase())) {
                    Log.i("------", "onPageStarted:" + url);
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
        mWebView.loadUrl(mProfileUrl);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // The WebView is detached from its parent before destroy, and the field is nulled
            // after destroy.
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
        checkProfile();
    }

    private void checkProfile() {
        // A visible progress view means a request is already running, so a repeated press leaves
        // at once without waiting for the reply.
        if (waitProgress.getVisibility() != View.GONE) {
            super.onBackPressed();
            return;
        }
        waitProgress.setVisibility(View.VISIBLE);
        OAuthManager.getInstance().getUserInfo(new Callback<ResponseInfo<UserInfo>>() {
            @Override
            public void onResponse(Call<ResponseInfo<UserInfo>> call, Response<ResponseInfo<UserInfo>> response) {
                Log.i("------", "checkProfile:" + response.code());
                // For example, a 401 clears the login while a 200 keeps it. In both cases the
                // activity then closes.
                if (response != null && response.code() >= 400) {
                    AccountApplication.getInstance().setLogout();
                }
                // ProfileActivity.super reaches the inherited back handling directly, skipping the
                // override that routes into checkProfile.
                ProfileActivity.super.onBackPressed();
            }

            @Override
            public void onFailure(Call<ResponseInfo<UserInfo>> call, Throwable t) {
                Log.i("------", "onPageFinished:");
                ProfileActivity.super.onBackPressed();
            }
        });
    }
}
