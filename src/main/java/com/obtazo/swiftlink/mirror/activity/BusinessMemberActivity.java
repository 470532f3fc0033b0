/*
 * Shows a web page in a WebView within the toolbar activity. initData sets the layout and title.
 * afterCreate enables JavaScript, overview zoom and image loading, keeps every navigation inside
 * the same WebView, shows a loading dialog from page start to page finish, and then loads a fixed
 * page. onDestroy dismisses any pending dialog and dismantles the WebView before calling super.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;

public class BusinessMemberActivity extends BaseToolbarActivity {
    private WebView webView;
    /**
     * Non-null only between onPageStarted and onPageFinished. It is also dismissed in onDestroy if
     * a load is still running.
     */
    private DialogFragment loadingDialog;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setContentLayout(R.layout.activity_business_member);
        setTitle(R.string.business_member);
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void afterCreate() {
        webView = (WebView) findViewById(R.id.webView);
        WebSettings ws = webView.getSettings();

        //  设置是否支持Java script
        ws.setJavaScriptEnabled(true);

        // 设置支持缩放
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setSupportZoom(true);

        // 设置出现缩放工具
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);

        // 支持加载本地和远程的图片资源
        ws.setLoadsImagesAutomatically(true);


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Loading the URL in this view and returning true keeps every link inside the
                // WebView instead of handing it to another app.
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Created once per load; onPageFinished dismisses it and clears the reference, so
                // later page loads show the dialog again.
                if (loadingDialog == null)
                    loadingDialog = DialogManager.createLoadingDialog(getString(R.string.text_loading), true, getSupportFragmentManager());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // dismissAllowingStateLoss avoids an exception when the state has already been
                // saved.
                if (loadingDialog != null)
                    loadingDialog.dismissAllowingStateLoss();
                loadingDialog = null;
            }
        });

        webView.loadUrl("https://www.mirror-vendor.example/license/cn/business_member.html");


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed first, so a load in progress does not leave it showing after the
        // activity is gone.
        if (loadingDialog != null)
            loadingDialog.dismissAllowingStateLoss();
        loadingDialog = null;
        // 加载null内容
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        //  清空历史记录，也不让回退
        webView.clearHistory();
        // 	移除WebView
        ((ViewGroup) webView.getParent()).removeView(webView);
        //  销毁Webview
        webView.destroy();
        // The reference is dropped after destroy because the WebView cannot be used again.
        webView = null;
        // super.onDestroy runs last, after the WebView teardown that needs the view hierarchy.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
