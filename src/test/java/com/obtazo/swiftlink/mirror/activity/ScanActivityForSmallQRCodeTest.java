/*
 * Robolectric tests cover ScanActivityForSmallQRCode. The qr helper renders text as a 240 by 240
 * bitmap. The scan helper starts the scanner with a given intent, hands the bitmap to the
 * ScannerView inside the scanner container, and waits for the activity to finish with RESULT_OK.
 * It then returns the result intent so each test can read KEY_SCAN_RESULT. Before each test the
 * app is initialised, a ReceiverAnswer is started and the search binding is registered; after it,
 * the receiver is stopped.
 */
package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.deviceService.ReceiverAnswer;
import com.obtazo.swiftlink.mirror.deviceService.SearchServiceBinding;
import com.obtazo.swiftlink.mirror.deviceService.Waits;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import cn.google.zxing.self.view.ScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * QR scan from the device-home picker: a receiver's code is parsed, paired and handed back with
 * KEY_SCAN_RESULT 3, and the picker opens the device home; a foreign code comes back as 4.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityForSmallQRCodeTest {
    private ReceiverAnswer receiver;

    @Before
    public void start() throws Exception {
        // as the launcher does once the agreement is given
        com.obtazo.swiftlink.mirror.MirrorApplication.getInstance().initApp();
        // The receiver listens on its default port; tests read it back through port() instead of
        // assuming a number.
        receiver = new ReceiverAnswer();
        SearchServiceBinding.register();
    }

    @After
    public void stop() {
        receiver.stop();
    }

    private static Bitmap qr(String text) throws Exception {
        // The encoded matrix is requested at 240 by 240, the same size as the bitmap filled below.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                // Each set module becomes a black pixel and each clear one a white pixel, so the
                // decoder reads the same code that was encoded.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private Intent scan(Intent intent, String text) throws Exception {
        ScanActivityForSmallQRCode activity = Robolectric.buildActivity(ScanActivityForSmallQRCode.class, intent).setup().get();
        FrameLayout container = activity.findViewById(R.id.scanner_container);
        // The scanner view is the container's first child; decodeFrame returning true means the
        // bitmap was decoded.
        assertTrue(((ScannerView) container.getChildAt(0)).decodeFrame(qr(text)));
        // Finishing is polled because the result, including any pairing, arrives after decoding
        // returns.
        assertTrue(Waits.until(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void receiverCodeScannedFromThePickerPairsAndOpensTheDeviceHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Camera permission, one camera "0" and a connected Wi-Fi network are set up, so the
        // scanner and the picker do not stop at a missing camera or network.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SelectDeviceActivity host = Robolectric.buildActivity(SelectDeviceActivity.class, SelectDeviceActivity.createHomeIntent(app)).setup().get();
        host.findViewById(R.id.toolbar_left_button).performClick();
        // The picker started the scanner for a result, and its exact intent is reused, so the scan
        // runs with the extras the picker sent.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        // The port in the scanned text is the receiver's port, so the pair request reaches the
        // receiver.
        Intent result = scan(asked.intent, "https://cast-app.example/p.html?1=127.0.0.1&2=Home&3=" + receiver.port()
                + "&4=5.0.29&5=Living%20Room&6=1.0.0&7=1");
        assertEquals(3, result.getIntExtra("KEY_SCAN_RESULT", 0));
        assertTrue(receiver.pairHeaders != null);
        // The scan result is handed back to the picker as onActivityResult would deliver it, which
        // must then open the device home.
        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, result);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(DeviceHomeActivity.class.getName(), opened.getComponent().getClassName());
        // "tv-1" does not appear in the scanned text, so the id comes from what the receiver
        // answered during pairing.
        assertEquals("tv-1", ((TargetInfo) opened.getSerializableExtra("KEY_TARGET_INFO")).getId());
    }

    @Test
    public void foreignCodeReturnsScanFail() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivityForSmallQRCode.class)
                .putExtra("KEY_FEATURE_TYPE", 8);
        // Plain text that is not a receiver's code must still finish with RESULT_OK, carrying
        // result 4.
        assertEquals(4, scan(intent, "just some text").getIntExtra("KEY_SCAN_RESULT", 0));
    }
}
