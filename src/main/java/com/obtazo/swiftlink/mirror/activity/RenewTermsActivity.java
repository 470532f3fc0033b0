/*
 * Shows the member terms page in an embedded WebView, using the activity_privacy layout under its
 * own toolbar title. bindViews adds the layout and title and creates the loading dialog. afterInit
 * configures the WebView, its client and the first load, the client's callbacks show and hide the
 * dialog, and onDestroy releases both.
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

public class RenewTermsActivity extends ToolbarActivity {

	private WebView webView;
	private ProgressDialog progressDialog;
	
	@Override
	protected void bindViews(Bundle savedInstanceState) {
		super.bindViews(savedInstanceState);
		addContentLayout(R.layout.activity_privacy);
		setTitle(R.string.renewterms_title);

		// The page callbacks null-check this field, and onDestroy clears it after dismissing.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
	}

	@Override
	protected void initRateListener() {
		super.initRateListener();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void afterInit() {

		// The lookup depends on bindViews having added activity_privacy.
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSetting = webView.getSettings();
		// JavaScript is enabled for the remote page, and the annotation above only silences the
		// lint warning for this call.
		webSetting.setJavaScriptEnabled(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setSupportZoom(true);
		webSetting.setBuiltInZoomControls(true);
		webSetting.setDisplayZoomControls(false);
		webSetting.setLoadsImagesAutomatically(true);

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
					// The dialog is shown again on each in-view navigation and is dismissed when
					// that page finishes.
					progressDialog.show();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Each link stays inside this WebView, because returning true stops the system
				// from handling the URL.
				view.loadUrl(request.getUrl().toString());
				return true;
			}
		});
		webView.loadUrl("https://www.vendor.example/license/member.html");
	}

	@Override
	protected void initEvents() {
	}



	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The null check keeps teardown from failing if the dialog field is unset.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		// The page and history are emptied, and the view is removed from its parent before
		// destroy, which expects a detached WebView.
		webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		webView.clearHistory();
		((ViewGroup) webView.getParent()).removeView(webView);
		webView.destroy();
		webView = null;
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
