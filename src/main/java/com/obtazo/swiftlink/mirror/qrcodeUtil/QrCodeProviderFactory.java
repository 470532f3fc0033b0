/*
 * Creates the QR scanner view for an activity, passing the saved state to QrCodeScannerView's
 * two-argument constructor.
 */
package com.obtazo.swiftlink.mirror.qrcodeUtil;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;

public class QrCodeProviderFactory {

	public static QrCodeScannerView getSupportQrcodeView(Activity activity, Bundle savedInstanceState, AttributeSet attrs) {
		return new QrCodeScannerView(activity, savedInstanceState);
	}

}
