/*
 * Two Robolectric tests cover the mirror settings and the failure screens: each builds the
 * activity and drives one widget or intent, then checks the stored value, the shown text or
 * whether the screen is finishing.
 */
package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MirrorScreensTest {

    /** A frame rate picked in the mirror settings is stored where mirroring reads it. */
    @Test
    public void settingsStoreFrameRate() {
        MirrorSettingActivity screen = Robolectric.buildActivity(MirrorSettingActivity.class).setup().get();
        Spinner rate = screen.findViewById(R.id.mframedelay);
        // The selection listener is called directly with position 2 (the third entry), which must
        // store a frame rate of 30.
        rate.getOnItemSelectedListener().onItemSelected(rate, null, 2, 2);
        assertEquals(30, MirrorApplication.getInstance().getFramerateMode());
    }

    /** The failure screen shows the receiver it could not reach; the broken-connection screen closes. */
    @Test
    public void failureScreens() {
        // The unstarted ConnectBrokenActivity serves only as a context; of the arguments, only the
        // address is checked below.
        Intent failed = ConnectFailActivity.createIntentFromParams(Robolectric.buildActivity(ConnectBrokenActivity.class).get(),
                "127.0.0.1", "loop", ScreenMirrorProto.ClientType.TV, "6.3.0.0", "test", 1);
        ConnectFailActivity fail = Robolectric.buildActivity(ConnectFailActivity.class, failed).setup().get();
        // endsWith allows for label text placed before the address.
        assertTrue(((TextView) fail.findViewById(R.id.target_ip)).getText().toString().endsWith("127.0.0.1"));

        ConnectBrokenActivity broken = Robolectric.buildActivity(ConnectBrokenActivity.class).setup().get();
        broken.findViewById(R.id.btn_close).performClick();
        assertTrue(broken.isFinishing());
    }
}
