package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.deviceService.SearchServiceBinding;
import com.obtazo.swiftlink.mirror.entity.DeviceHistoryInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;

import dlna.UpnpBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The gallery hub against the album stand-in on 127.0.0.1, on the port the search service probes
 * (6001), found as a TV when UPnP reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalGalleryActivityTest {
    private AlbumRig tv;
    private DeviceSearchService search;

    @Before
    public void setUp() throws Exception {
        MirrorApplication.getInstance().initApp();
        search = SearchServiceBinding.register();
        search.onDevicesCleared(); // the found list is static: a fresh one, as a new process has
        MirrorApplication.getInstance().setGuideConfirmed(true);
    }

    @After
    public void tearDown() throws Exception {
        if (tv != null) tv.album.stop();
        AlbumRig.freshBus();
    }

    /** UPnP reports the TV at 127.0.0.1: the search service probes it and tells the hub. */
    private void upnpFindsTheTv() throws Exception {
        search.onDeviceAdded(UpnpBinding.mirrorTv("album-tv", "Living room TV"));
    }

    /** A paired TV is listed from the app's store; found online, its album covers are saved; picked photos land in its album. */
    @Test
    public void pairedTvShowsItsCoversAndTakesPickedPhotos() throws Exception {
        tv = new AlbumRig(true, 6001);
        MirrorApplication.getInstance().savePairedDevices(new DeviceHistoryInfo[]{
                new DeviceHistoryInfo(new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, tv.target), true)});
        tv.photo("sunset.jpg", 600);
        DigitalGalleryActivity hub = openHub();
        RecyclerView paired = hub.findViewById(R.id.devices_list);
        assertEquals(1, paired.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.layout_devices).getVisibility());

        upnpFindsTheTv();
        File covers = new File(hub.getExternalFilesDir(null), tv.target.getId());
        AlbumRig.waitFor(() -> covers.listFiles() != null && covers.listFiles().length == 1 && covers.listFiles()[0].length() == 600);

        File photo = AlbumRig.write(new File(Files.createTempDirectory("picked").toFile(), "beach.jpg"), 5000);
        hub.onActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("selected_files", new ArrayList<>(Arrays.asList(photo)))
                .putExtra("identify_param", tv.target.getId()));
        File sent = new File(new File(tv.root, MirrorApplication.getInstance().getUuid()), "beach.jpg");
        AlbumRig.waitFor(() -> sent.length() == 5000);
    }

    private DigitalGalleryActivity openHub() {
        return Robolectric.buildActivity(DigitalGalleryActivity.class,
                new Intent(MirrorApplication.getInstance(), DigitalGalleryActivity.class)).setup().get();
    }

    /** A found TV that is not paired is paired from its row through the pair dialog and moves to the paired list. */
    @Test
    public void foundTvIsPairedFromItsRow() throws Exception {
        tv = new AlbumRig(false, 6001);
        DigitalGalleryActivity hub = openHub();
        upnpFindsTheTv();
        RecyclerView searched = hub.findViewById(R.id.searched_devices_list);
        AlbumRig.waitFor(() -> searched.getAdapter().getItemCount() == 1);
        AlbumRig.layout(searched);
        searched.getChildAt(0).performClick();

        RecyclerView paired = hub.findViewById(R.id.devices_list);
        AlbumRig.waitFor(() -> paired.getAdapter().getItemCount() == 1 && searched.getAdapter().getItemCount() == 0);
        assertTrue(MirrorApplication.getInstance().isPairedDevice(tv.target.getId()));
    }

    /** The help sheet's first row opens the install guide. */
    @Test
    public void helpSheetOpensTheInstallGuide() {
        DigitalGalleryActivity hub = openHub();
        hub.findViewById(R.id.more_text).performClick();
        View title = ShadowDialog.getLatestDialog().findViewById(R.id.menu_title);
        assertEquals(hub.getString(R.string.view_more_menu_install), ((android.widget.TextView) title).getText().toString());
        ((View) title.getParent().getParent()).performClick();
        Intent guide = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals(Uri.parse("https://www.mirror-app.example/How-to-install/index.html"), guide.getData());
    }
}
