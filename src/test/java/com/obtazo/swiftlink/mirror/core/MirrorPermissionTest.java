/*
 * Checks MirrorPermissionActivity's screen-capture request and where its answer goes. setUp builds
 * a MirrorService and registers its binder with the shadow application, so
 * MirrorController.connectRemoteService binds to that same object in process; the main looper is
 * then idled so the connection completes. Each test opens the activity for client mirroring,
 * answers the consent request, and checks the service's permission and that the activity finishes.
 * tearDown resets and disconnects the controller singleton so later tests start clean.
 */
package com.obtazo.swiftlink.mirror.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.mirror.PeerType;

import com.obtazo.swiftlink.mirror.activity.MirrorPermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MirrorPermissionTest {
    private MirrorService service;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MirrorService.class).create().get();
        // Any bindService call for MirrorService now receives this service's binder, so the test
        // can inspect the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MirrorService.class), service.onBind(new Intent()));
        MirrorController.getInstance().init(app);
        MirrorController.getInstance().connectRemoteService();
        // Idling delivers the service connection that bindService posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Reset comes before disconnect, while the controller still reaches the service.
        MirrorController.getInstance().resetMirror();
        MirrorController.getInstance().disconnectRemoteService();
    }

    private ShadowActivity.IntentForResult ask(ActivityController<MirrorPermissionActivity> screen) {
        // The consent request started by the activity; the test requires request code 100.
        ShadowActivity.IntentForResult asked = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(100, asked.requestCode);
        return asked;
    }

    /** The consent screen is asked for; the grant reaches the mirror service and the screen closes. */
    @Test
    public void grantReachesService() throws Exception {
        ActivityController<MirrorPermissionActivity> screen = Robolectric.buildActivity(MirrorPermissionActivity.class,
                new Intent().putExtra("key_mirror_type", PeerType.Client.ordinal())).create();
        // A granted result with the fake projection binder must reach the service and close the
        // screen.
        shadowOf(screen.get()).receiveResult(ask(screen).intent, Activity.RESULT_OK, LoopbackReceiver.screenCaptureGrant());
        assertTrue(service.hasPermission());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void refusalLeavesNoPermission() {
        ActivityController<MirrorPermissionActivity> screen = Robolectric.buildActivity(MirrorPermissionActivity.class,
                new Intent().putExtra("key_mirror_type", PeerType.Client.ordinal())).create();
        // A cancelled result carries no data; the service must stay without permission and the
        // screen must still close.
        shadowOf(screen.get()).receiveResult(ask(screen).intent, Activity.RESULT_CANCELED, null);
        assertFalse(service.hasPermission());
        assertTrue(screen.get().isFinishing());
    }
}
