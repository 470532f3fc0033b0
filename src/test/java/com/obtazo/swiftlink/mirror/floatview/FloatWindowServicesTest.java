/*
 * This test builds the floating-window service with only create, binds it through onBind, and sets
 * a callback through the returned LocalBinder. It then finds the floating view among the views
 * held by Robolectric's window manager shadow. Taps on that view are checked in order: the first
 * tap shows the side button, the second starts MirroringActivity, and the side button runs the
 * callback.
 */
package com.obtazo.swiftlink.mirror.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.MirroringActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;


@RunWith(RobolectricTestRunner.class)
public class FloatWindowServicesTest {

    /** Binding shows the floating button; a tap opens its side button, the next reopens mirroring, the side button acts. */
    @Test
    public void floatingButtonReopensMirroring() {
        Application app = RuntimeEnvironment.getApplication();
        // Only onCreate runs, and binding is done by hand with onBind.
        FloatWindowServices service = Robolectric.buildService(FloatWindowServices.class).create().get();
        FloatWindowServices.LocalBinder binder = (FloatWindowServices.LocalBinder) service.onBind(new Intent());
        // A one-element array lets the callback lambda record that it ran.
        boolean[] acted = {false};
        binder.getService().setCallback(() -> acted[0] = true);

        View floating = null;
        // The window manager shadow holds every added view; the one containing main_button is the
        // floating button, and the last match wins.
        for (View shown : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (shown.findViewById(R.id.main_button) != null) {
                floating = shown;
            }
        }
        View main = floating.findViewById(R.id.main_button);
        main.performClick();
        assertEquals(View.VISIBLE, floating.findViewById(R.id.left_button).getVisibility());
        main.performClick();
        assertEquals(MirroringActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        floating.findViewById(R.id.left_button).performClick();
        assertTrue(acted[0]);
    }
}
