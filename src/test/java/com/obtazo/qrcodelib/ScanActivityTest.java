package com.obtazo.qrcodelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PointF;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.obtazo.qrcodelib.view.ScanView;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/**
 * The library's scan screen: a read code comes back as RESULT_OK with the text under "result";
 * an empty read closes the screen without a result.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Before
    public void start() {
        // as the launcher does once the agreement is given
        MirrorApplication.getInstance().initApp();
        // a phone with a camera
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // the beep sound has no media decoder here
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
    }

    /** The listener the screen handed to the camera view, as the view calls it on a decoded frame. */
    private static QRCodeReaderView.OnQRCodeReadListener reader(ScanActivity activity) throws Exception {
        QRCodeReaderView view = ((ScanView) activity.findViewById(R.id.scanview)).getCodeReaderView();
        Field field = QRCodeReaderView.class.getDeclaredField("mOnQRCodeReadListener");
        field.setAccessible(true);
        return (QRCodeReaderView.OnQRCodeReadListener) field.get(view);
    }

    @Test
    public void readCodeIsReturned() throws Exception {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        reader(activity).onQRCodeRead("http://127.0.0.1:6001/pair", new PointF[0]);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://127.0.0.1:6001/pair", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void emptyReadClosesWithoutResult() throws Exception {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        reader(activity).onQRCodeRead("", new PointF[0]);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
