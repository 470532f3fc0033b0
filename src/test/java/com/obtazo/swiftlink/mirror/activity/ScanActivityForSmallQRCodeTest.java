package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.deviceService.ReceiverAnswer;
import com.obtazo.swiftlink.mirror.deviceService.SearchServiceBinding;
import com.obtazo.swiftlink.mirror.deviceService.Waits;

import cn.google.zxing.self.view.ScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * QR scan: a receiver's code is parsed, paired and handed back with KEY_SCAN_RESULT 3; a foreign
 * code comes back as 4.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityForSmallQRCodeTest {
    private ReceiverAnswer receiver;

    @Before
    public void start() throws Exception {
        receiver = new ReceiverAnswer();
        SearchServiceBinding.register();
    }

    @After
    public void stop() {
        receiver.stop();
    }

    private static Bitmap qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private int scan(String text) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivityForSmallQRCode.class)
                .putExtra("KEY_FEATURE_TYPE", 8);
        ScanActivityForSmallQRCode activity = Robolectric.buildActivity(ScanActivityForSmallQRCode.class, intent).setup().get();
        FrameLayout container = activity.findViewById(R.id.scanner_container);
        assertTrue(((ScannerView) container.getChildAt(0)).decodeFrame(qr(text)));
        assertTrue(Waits.until(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra("KEY_SCAN_RESULT", 0);
    }

    @Test
    public void receiverCodePairsAndReturnsTheTarget() throws Exception {
        assertEquals(3, scan("https://cast-app.example/p.html?1=127.0.0.1&2=Home&3=" + receiver.port()
                + "&4=5.0.29&5=Living%20Room&6=1.0.0&7=1"));
        assertTrue(receiver.pairHeaders != null);
    }

    @Test
    public void foreignCodeReturnsScanFail() throws Exception {
        assertEquals(4, scan("just some text"));
    }
}
