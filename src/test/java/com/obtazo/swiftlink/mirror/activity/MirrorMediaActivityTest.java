package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.Dialog.devicebottomdialog.DeviceBottomSheetDialog;
import com.obtazo.swiftlink.mirror.ui.filepicker.FilePickerActivity;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.deviceService.SearchServiceBinding;
import com.obtazo.swiftlink.mirror.deviceService.Waits;

import android.app.Application;
import android.content.ComponentName;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dlna.DlnaManager;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.jupnp.android.AndroidUpnpServiceImpl;

import standin.DlnaRenderer;

/** The media dashboard opens with its device sheet, and the Video tile opens the video picker. */
@RunWith(RobolectricTestRunner.class)
public class MirrorMediaActivityTest {

    @Test
    public void dashboardShowsTheDeviceSheetAndVideoOpensThePicker() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO);
        MirrorMediaActivity activity = Robolectric.buildActivity(MirrorMediaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tag") instanceof DeviceBottomSheetDialog);

        GridView tiles = activity.findViewById(R.id.media_grid);
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 1000, 2000);
        tiles.getChildAt(1).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(5, picker.getIntExtra("file_type", 0));
    }

    /** A TV already on the network when the screen opens is found by the sheet's UPnP search and listed by name. */
    @Test
    public void tvOnTheNetworkIsListedInTheDeviceSheet() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Field manager = DlnaManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        MirrorApplication.getInstance().initApp();
        SearchServiceBinding.register();
        DeviceSearchServiceManager.getInstance().connect();
        DlnaRenderer tv = new DlnaRenderer("Bedroom TV");
        tv.start();
        // the UPnP service comes up when the sheet binds it, after the TV has announced itself
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AndroidUpnpServiceImpl> upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(null));
        DlnaManager.getInstance().setIpAddress("127.0.0.1");
        try {
            MirrorMediaActivity activity = Robolectric.buildActivity(MirrorMediaActivity.class).setup().get();
            assertTrue(Waits.until(() -> activity.getSupportFragmentManager().findFragmentByTag("tag") != null));
            RecyclerView list = ((DeviceBottomSheetDialog) activity.getSupportFragmentManager().findFragmentByTag("tag"))
                    .requireView().findViewById(R.id.device_list);
            assertTrue(Waits.until(() -> list.getAdapter().getItemCount() == 1));
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 1000);
            assertEquals("Bedroom TV", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        } finally {
            tv.stop();
            DlnaManager.getInstance().release();
            upnp.destroy();
        }
    }
}
