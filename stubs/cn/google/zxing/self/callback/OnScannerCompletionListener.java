/*
 * Stand-in for the camera QR scanner library (package cn.google.zxing.self), which no registry
 * serves: the listener its ScannerView calls with a decoded code.
 */
package cn.google.zxing.self.callback;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

public interface OnScannerCompletionListener {
    void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode);
}
