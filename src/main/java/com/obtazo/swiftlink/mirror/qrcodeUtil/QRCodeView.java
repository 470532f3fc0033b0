/*
 * Abstracts a QR scanner widget so a screen can create its view, forward activity lifecycle calls
 * to it, and receive decoded results through a listener.
 */
package com.obtazo.swiftlink.mirror.qrcodeUtil;

import android.graphics.Bitmap;
import android.view.View;

public interface QRCodeView {

    void init();

    void initScanOption();

    void onStart();

    void onStop();

    View getView();

    void onResume();

    void onPause();

    void onDestory();

    void setScanScannerCompliedListener(ScanScannerCompliedListener listener);

    public interface ScanScannerCompliedListener {
        /**
         * Receives the raw decoded text, the parsed text and the scanned image.
         */
        public void onScannerCompletion(String originResult, String result, Bitmap barcode);
    }
}
