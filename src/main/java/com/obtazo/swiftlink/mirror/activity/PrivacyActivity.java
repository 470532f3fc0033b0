/*
 * Shows a remote privacy page in an embedded WebView under the inherited toolbar. bindViews adds
 * the layout and title, and afterInit configures the WebView, attaches a client and starts the
 * load. The client's page callbacks show and hide a loading dialog kept in a field, and onDestroy
 * tears down the dialog and then the WebView.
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

public class PrivacyActivity extends ToolbarActivity {
	private ProgressDialog progressDialog;
	private WebView webView;
	
	@Override
	protected void bindViews(Bundle savedInstanceState) {
		super.bindViews(savedInstanceState);
		addContentLayout(R.layout.activity_privacy);
		setTitle(R.string.privacy_title);
	}

	@Override
	protected void initRateListener() {
		super.initRateListener();
	}

	@Override
	protected void afterInit() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		// The lookup works only once bindViews has added activity_privacy, which holds this view.
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSetting = webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		// Wide viewport with overview mode lays the page out at full width and then zooms out to
		// fit the screen, and pinch zoom works without on-screen buttons.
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
					// This fires for each navigation inside the view, so following a link brings
					// the dialog back until that page finishes.
					progressDialog.show();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Each link is loaded in this same WebView and true is returned, so navigation
				// never leaves the activity.
				view.loadUrl(request.getUrl().toString());
				return true;
			}
		});
		webView.loadUrl("https://www.vendor.example/license/privacy.html");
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
		// The dialog is dismissed and nulled first, so page callbacks that arrive during teardown
		// skip show and dismiss.
		progressDialog.dismiss();
		progressDialog = null;
		// The page and history are blanked, and the view is detached from its parent before
		// destroy, which expects a WebView outside the view hierarchy.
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
