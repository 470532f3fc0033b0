/*
 * Wraps the library ScannerView behind QRCodeView. A constructor builds the scanner,
 * initScanOption styles it and registers this object for results, and the resume and pause
 * lifecycle calls are forwarded to it. Decoded results come back through onScannerCompletion,
 * which turns them into strings and hands them to the listener set through
 * setScanScannerCompliedListener, so that listener must be set before a scan completes.
 */
package com.obtazo.swiftlink.mirror.qrcodeUtil;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import cn.google.zxing.self.callback.OnScannerCompletionListener;
import cn.google.zxing.self.core.ScannerOptions;
import cn.google.zxing.self.view.ScannerView;

import com.obtazo.swiftlink.mirror.R;

public class QrCodeScannerView implements QRCodeView, OnScannerCompletionListener {
	private ScannerView remoteView;
	private ScanScannerCompliedListener listener;
	private Bundle savedInstanceState;
	private Activity mActivity;

	public QrCodeScannerView(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;
		this.savedInstanceState = savedInstanceState;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		remoteView = new ScannerView(activity);
	}

	@Override
	public void init() {
	}

	public QrCodeScannerView(Activity activity, Bundle savedInstanceState, AttributeSet attrs) {
		mActivity = activity;
		this.savedInstanceState = savedInstanceState;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		remoteView = new ScannerView(activity, attrs);
	}

	@Override
	public void initScanOption() {
		// Frame corners and the laser line are resolved from the main_color resource at call time,
		// so this needs the activity's resources to be available.
		ScannerOptions.Builder builder = new ScannerOptions.Builder();
		builder.setTipTextColor(R.color.transparent);
		builder.setTipTextSize(0);
		builder.setFrameCornerColor(mActivity.getResources().getColor(R.color.main_color));
		builder.setLaserLineColor(mActivity.getResources().getColor(R.color.main_color));
		remoteView.setScannerOptions(builder.build());
		// This registration is what routes scan results to onScannerCompletion below; without it
		// the listener is never called.
		remoteView.setOnScannerCompletionListener(this);
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public View getView() {
		// Callers place this in their layout; it is the same ScannerView instance for the life of
		// this object.
		return remoteView;
	}

	@Override
	public void onResume() {
		remoteView.onResume();
	}

	@Override
	public void setScanScannerCompliedListener(ScanScannerCompliedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPause() {
		remoteView.onPause();
	}

	@Override
	public void onDestory() {

	}

	@Override
	public void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode) {
		String resultString = null;
		// A null raw result is dropped without notifying anyone. Otherwise the listener gets the
		// raw result's text first, the parsed result's text second, and the barcode bitmap.
		if (rawResult != null) {
			resultString = rawResult.toString();
			listener.onScannerCompletion(resultString, parsedResult.toString(), barcode);
		}
	}
}
