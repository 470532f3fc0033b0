/*
 * Stand-in for the camera QR scanner library (package cn.google.zxing.self), which no registry
 * serves. The camera is a device, so this view opens none: a frame handed to decodeFrame is
 * decoded with zxing core and, while the view is resumed, the decoded code goes to the listener.
 */
package cn.google.zxing.self.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import cn.google.zxing.self.callback.OnScannerCompletionListener;
import cn.google.zxing.self.core.ScannerOptions;

public class ScannerView extends FrameLayout {
    private OnScannerCompletionListener listener;
    private ScannerOptions options;
    private boolean scanning;

    public ScannerView(Context context) {
        super(context);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScannerOptions(ScannerOptions options) {
        this.options = options;
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    public void onResume() {
        scanning = true;
    }

    public void onPause() {
        scanning = false;
    }

    /**
     * Returns false when the frame holds no readable QR code or the view is paused.
     */
    public boolean decodeFrame(Bitmap frame) {
        if (!scanning || listener == null) {
            return false;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))));
        } catch (Exception e) {
            return false;
        }
        // the app's handling runs outside the decode: a fault there is the app's, not "no code"
        listener.onScannerCompletion(result, ResultParser.parseResult(result), frame);
        return true;
    }
}
