/*
 * Walks the app's start. The launcher screen sends a user without consent to the consent screen;
 * accepting returns to the launcher, which then starts MainActivity, while declining just closes.
 * With consent given, it clicks each home menu row, the profile and mirror buttons, the scan
 * button with and without a camera, the double back press, the share entry and the profile menu,
 * checking what each one starts. start runs an activity's lifecycle and drains the main looper,
 * launcher gets the package's launch intent, and next pops the next started class or fails.
 */
package com.obtazo.swiftlink.mirror.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AgreementPrefs;
import app.util.NetworkMonitor;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.AboutActivity;
import com.obtazo.swiftlink.mirror.activity.AdvertisementActivity;
import com.obtazo.swiftlink.mirror.activity.BrowserMirrorActivity;
import com.obtazo.swiftlink.mirror.activity.MainActivity;
import com.obtazo.swiftlink.mirror.activity.MirrorMediaActivity;
import com.obtazo.swiftlink.mirror.activity.MirrorReceiverActivity;
import com.obtazo.swiftlink.mirror.activity.PermissionCheckActivity;
import com.obtazo.swiftlink.mirror.activity.ProfileActivity;
import com.obtazo.swiftlink.mirror.activity.ScanActivityForSmallQRCode;
import com.obtazo.swiftlink.mirror.activity.SelectDeviceActivity;
import com.obtazo.swiftlink.mirror.activity.ShareReceiverActivity;
import com.obtazo.swiftlink.mirror.activity.TeslaMirrorActivity;
import com.obtazo.swiftlink.mirror.core.MirrorService;
import com.obtazo.swiftlink.mirror.protocol.ProtocolActivity;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteControlDeviceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** App start, the consent gate, the home screen's menu and the share entry. */
@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /**
     * Pops the oldest recorded start from the activity's shadow, so successive calls return
     * successive starts. It fails with the activity's name if nothing was recorded.
     */
    private static String next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started from " + activity.getClass().getSimpleName(), next);
        return next.getComponent().getClassName();
    }

    /** MainActivity binds the mirror service; Robolectric hands over no binder until the service is registered. */
    @Before
    public void registerMirrorService() {
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MirrorService.class),
                Robolectric.buildService(MirrorService.class).create().get().onBind(new Intent()));
    }

    @Test
    public void consentGateThenHome() {
        // With consent cleared, the launcher must route to the consent screen.
        AgreementPrefs.getInstance(app()).setAgree(false);
        AdvertisementActivity launcher = start(AdvertisementActivity.class, launcher());
        assertEquals(ProtocolActivity.class.getName(), next(launcher));

        ProtocolActivity consent = start(ProtocolActivity.class, new Intent(app(), ProtocolActivity.class));
        // The consent screen shows its statement in an AlertDialog. The confirm button there
        // stores consent and returns to the launcher.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_statement_confirm).performClick();
        assertTrue(AgreementPrefs.getInstance(app()).isAgree());
        assertEquals(AdvertisementActivity.class.getName(), next(consent));

        // With consent stored, the launcher goes straight to MainActivity. Its intent is kept so
        // MainActivity starts with whatever extras it carries.
        AdvertisementActivity again = start(AdvertisementActivity.class, launcher());
        Intent toMain = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // initApp() ran through every manager: its last step tracks the resumed screen
        MainActivity main = start(MainActivity.class, toMain);
        assertEquals(main, MirrorApplication.getInstance().getCurrentActivity());
    }

    @Test
    public void startMarksTheFirstLaunchAndReadsTheTestConfig() throws Exception {
        MirrorApplication app = MirrorApplication.getInstance();
        // Before any config file exists, the application reports a first launch and no country.
        assertTrue(app.isFirstLaunch());
        assertEquals(null, app.getCountry());
        // onCreate reads config.json from a testFiles folder in the external cache directory.
        // Writing one and running onCreate again makes its country value visible through
        // getCountry.
        File folder = new File(app.getExternalCacheDir(), "testFiles");
        folder.mkdirs();
        Files.write(new File(folder, "config.json").toPath(), "{\"country\":\"ru\"}".getBytes());
        app.onCreate();
        assertEquals("ru", app.getCountry());
    }

    @Test
    public void declinedConsentClosesWithoutStarting() {
        AgreementPrefs.getInstance(app()).setAgree(false);
        ProtocolActivity consent = start(ProtocolActivity.class, new Intent(app(), ProtocolActivity.class));
        // Cancel closes the consent screen without starting anything and leaves consent unset.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_statement_cancel).performClick();
        assertTrue(consent.isFinishing());
        assertEquals(null, shadowOf(consent).getNextStartedActivity());
        assertEquals(false, AgreementPrefs.getInstance(app()).isAgree());
    }

    @Test
    public void homeMenuOpensEachScreen() {
        AgreementPrefs.getInstance(app()).setAgree(true);
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        RecyclerView menu = main.findViewById(R.id.rv_device_list);
        // One entry per menu row, in adapter order. The row count must match and each click must
        // start the named screen; three of the rows lead to the device picker.
        String[] expected = {SelectDeviceActivity.class.getName(), SelectDeviceActivity.class.getName(),
                MirrorMediaActivity.class.getName(), RemoteControlDeviceActivity.class.getName(),
                BrowserMirrorActivity.class.getName(), TeslaMirrorActivity.class.getName(),
                MirrorReceiverActivity.class.getName(), SelectDeviceActivity.class.getName()};
        assertEquals(expected.length, menu.getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            menu.findViewHolderForAdapterPosition(i).itemView.performClick();
            // next pops each start as it happens, so a row that started nothing fails with a
            // message naming MainActivity.
            assertEquals(expected[i], next(main));
        }
        main.findViewById(R.id.profile_pic_button).performClick();
        assertEquals(ProfileActivity.class.getName(), next(main));
        main.findViewById(R.id.mirror_menu).performClick();
        // The mirror button's start is checked only by its PAGE_TYPE extra of 1. The 0 passed here
        // is only the fallback returned if the extra is missing.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(1, picker.getIntExtra("PAGE_TYPE", 0));
    }

    @Test
    public void scanButtonOpensTheScannerOrTypedIpEntry() throws Exception {
        AgreementPrefs.getInstance(app()).setAgree(true);
        // A connected Wi-Fi network is faked before initApp so the app's network check sees a LAN
        // connection.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MirrorApplication.getInstance().initApp();
        // the start's network check reports on its own thread
        for (int i = 0; i < 50 && !NetworkMonitor.getInstance().isLanConnected(); i++) Thread.sleep(20);
        // With no camera registered, the scan button opens the typed IP dialog, which is found by
        // its fragment tag.
        MainActivity noCamera = start(MainActivity.class, new Intent(app(), MainActivity.class));
        noCamera.findViewById(R.id.main_activity_scan_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(noCamera.getSupportFragmentManager().findFragmentByTag("IpInputDialog"));

        CameraManager cameras = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        // Adding a camera and granting the camera permission makes the same button start the QR
        // scanner instead.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity withCamera = start(MainActivity.class, new Intent(app(), MainActivity.class));
        withCamera.findViewById(R.id.main_activity_scan_btn).performClick();
        assertEquals(ScanActivityForSmallQRCode.class.getName(), next(withCamera));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        AgreementPrefs.getInstance(app()).setAgree(true);
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        // The first back press only arms the exit. A second press within two seconds finishes the
        // activity, so the two calls run back to back.
        main.onBackPressed();
        assertEquals(false, main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sharedFilesReachTheDevicePicker() {
        AgreementPrefs.getInstance(app()).setAgree(true);
        Uri file = Uri.parse("file:///sdcard/Download/report.pdf");
        // A single-stream ACTION_SEND with a PDF type, addressed straight to
        // ShareReceiverActivity.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file).setType("application/pdf");
        send.setClass(app(), ShareReceiverActivity.class);
        ShareReceiverActivity share = start(ShareReceiverActivity.class, send);
        // The receiver shows its dialog as a fragment tagged FileShareReceiverDialog. With one
        // file, its count text is the single-file string.
        View dialog = share.getSupportFragmentManager().findFragmentByTag("FileShareReceiverDialog").getView();
        assertEquals(app().getString(R.string.fileshare_multiple_value_content_file_single),
                ((TextView) dialog.findViewById(R.id.count_text)).getText().toString());
        dialog.findViewById(R.id.footer_panel).performClick();
        // The footer starts the launcher screen, carrying the URIs as a parcelable list under
        // URI_LIST_KEY.
        Intent toAd = shadowOf(share).getNextStartedActivity();
        ArrayList<Uri> uris = toAd.getParcelableArrayListExtra("URI_LIST_KEY");
        assertEquals(file, uris.get(0));

        // The URIs pass through the launcher to MainActivity, which opens the device picker with
        // PAGE_TYPE 2 and the same list.
        AdvertisementActivity ad = start(AdvertisementActivity.class, toAd);
        Intent toMain = shadowOf(ad).getNextStartedActivity();
        MainActivity main = start(MainActivity.class, toMain);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectDeviceActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(2, picker.getIntExtra("PAGE_TYPE", 0));
        assertEquals(file, picker.<Uri>getParcelableArrayListExtra("URI_LIST_KEY").get(0));
    }

    @Test
    public void profileOpensAboutAndPermissionCheck() {
        ProfileActivity profile = start(ProfileActivity.class, new Intent(app(), ProfileActivity.class));
        RecyclerView menu = profile.findViewById(R.id.mainRecyclerView);
        // the whole menu, as after scrolling down a taller screen
        menu.measure(View.MeasureSpec.makeMeasureSpec(menu.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, menu.getWidth(), 4000);
        int opened = 0;
        String about = app().getString(R.string.profile_menu_about);
        String permissions = app().getString(R.string.profile_menu_permissions);
        // Rows are matched by label, not by position, and the counter must end at 2, one for each
        // click on a matching row.
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            View row = menu.findViewHolderForAdapterPosition(i).itemView;
            String label = ((TextView) row.findViewById(R.id.menuItemLabel)).getText().toString();
            if (label.equals(about)) {
                row.performClick();
                assertEquals(AboutActivity.class.getName(), next(profile));
                opened++;
            } else if (label.equals(permissions)) {
                row.performClick();
                assertEquals(PermissionCheckActivity.class.getName(), next(profile));
                opened++;
            }
        }
        assertEquals(2, opened);
        AboutActivity aboutScreen = start(AboutActivity.class, new Intent(app(), AboutActivity.class));
        // The About screen's version text is compared with a literal string.
        assertEquals("5.0.29.1", ((TextView) aboutScreen.findViewById(R.id.about_version_text)).getText().toString());
        PermissionCheckActivity check = start(PermissionCheckActivity.class, new Intent(app(), PermissionCheckActivity.class));
        // The permission check list must have exactly six rows.
        assertEquals(6, ((RecyclerView) check.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
    }
}
