package com.obtazo.swiftlink.mirror.deviceService;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric hands bindService no binder of the app's own service until it is registered: the
 * search service is created and its binder registered, as Android would bind it; the manager
 * drops a binding left from an earlier test.
 */
public class SearchServiceBinding {
    public static DeviceSearchService register() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSearchService service = Robolectric.setupService(DeviceSearchService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceSearchService.class), service.onBind(null));
        DeviceSearchServiceManager.getInstance().disconnect();
        DeviceSearchServiceManager.getInstance().setAppContext(app);
        return service;
    }
}
