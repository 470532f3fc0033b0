/*
 * Robolectric tests for two screens: the scan-fail screen, built from its own createIntent, is
 * checked for its tips text and the result it hands back when its finish button is tapped; the
 * device home screen, started with a TargetInfo extra, is checked for its status text before and
 * after a device-lost callback. The device-home test registers the search service binding before
 * building the screen and idles the main looper after each step, so posted UI updates land before
 * each assertion.
 */
package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.deviceService.SearchServiceBinding;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import java.net.InetAddress;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Scan fail page (tips per feature, rescan result) and device home (online badge follows the
 * search service).
 */
@RunWith(RobolectricTestRunner.class)
public class ScanFailAndDeviceHomeTest {

    @Test
    public void scanFailShowsTheFeaturesTipsAndAsksForARescan() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The intent comes from createIntent with false and 3; for these arguments the expected
        // tips are the file variant.
        ScanFailActivity activity = Robolectric.buildActivity(ScanFailActivity.class,
                ScanFailActivity.createIntent(caller, false, 3)).setup().get();
        String tips = ((TextView) activity.findViewById(R.id.tv_desc)).getText().toString();
        // The expected text is the resource with its [Product_Name] placeholder replaced by the
        // app name, so the screen must make the same substitution.
        assertEquals(activity.getString(R.string.terminal_scan_fail_tips_file)
                .replace("[Product_Name]", activity.getString(R.string.app_name)), tips);
        activity.findViewById(R.id.finish_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of 0 in getIntExtra means a missing FINISH_TYPE extra fails this check
        // rather than slipping through.
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("FINISH_TYPE", 0));
    }

    @Test
    public void deviceHomeGoesOfflineWhenItsDeviceIsLost() throws Exception {
        // The binding is registered before the activity is built, since the home screen's status
        // follows the search service.
        SearchServiceBinding.register();
        TargetInfo target = new TargetInfo();
        target.setIp("127.0.0.5");
        target.setName("Living Room");
        target.setId("tv-5");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceHomeActivity.class)
                .putExtra("KEY_TARGET_INFO", target);
        DeviceHomeActivity activity = Robolectric.buildActivity(DeviceHomeActivity.class, intent).setup().get();
        // Runs the tasks setup posted to the main thread, so the status text is settled before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = activity.findViewById(R.id.status_text);
        assertEquals(activity.getString(R.string.text_device_online), status.getText().toString());

        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(UDN.valueOf("tv-5"), 1800,
                new URL("http://127.0.0.5:6001/desc.xml"), null, InetAddress.getLoopbackAddress());
        // The loss is delivered by calling the activity's listener method directly, not through
        // the search service.
        activity.onDeviceLost(new RemoteDevice(identity, new UDADeviceType("MediaRenderer", 1), new DeviceDetails("Living Room"), new RemoteService[0]));
        // Lets any status update the loss posted to the main thread run before the offline text is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.text_device_offline), status.getText().toString());
    }
}
