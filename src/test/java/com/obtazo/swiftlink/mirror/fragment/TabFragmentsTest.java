/*
 * Drives the older tabbed home's fragments in a host activity: the settings list's rate entry, the
 * toolbox browser entry for free and subscribed users, and the screen tab's camera grant. A fresh
 * AppCompatActivity is built before each test. show adds a fragment and drains the main looper,
 * and row forces a layout so a list's view holders can be clicked. Each test reads the outcome
 * from Robolectric shadows: the latest popup, dialog or toast, or the next started activity.
 */
package com.obtazo.swiftlink.mirror.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BrowserMirrorActivity;
import com.obtazo.swiftlink.mirror.activity.ScanActivityForSmallQRCode;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The older tabbed home's fragments, each hosted in a plain activity as the system hosts a fragment. */
@RunWith(RobolectricTestRunner.class)
public class TabFragmentsTest {

    /**
     * Rebuilt before every test, so starts recorded on its shadow never carry over from one test
     * to the next.
     */
    private AppCompatActivity host;

    @Before
    public void start() {
        MirrorApplication.getInstance().initApp();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Adds the fragment to the host's content container with commitNow so its view exists when
     * this returns. It then idles the main looper so work posted during creation has already run.
     */
    private View show(Fragment fragment) {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.requireView();
    }

    /**
     * Measures and lays out the list at a fixed 1080 by 4000, because Robolectric does no layout
     * on its own. The position must be one this size can show; otherwise the view holder is null
     * and reading itemView throws.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void mineRateEntryShowsTheRatePopup() {
        RecyclerView menu = show(new MineFragment()).findViewById(R.id.recycle_setting);
        // Position 4 is the rate entry. The title check that follows makes a reordered menu fail
        // there instead of clicking the wrong row.
        View rate = row(menu, 4);
        assertEquals(host.getString(R.string.lite_version), ((TextView) rate.findViewById(R.id.item_title)).getText().toString());
        rate.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is read from the application's shadow, which records the most recently shown
        // PopupWindow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        // Besides showing the popup, the click leaves the application's rate-me flag set.
        assertTrue(MirrorApplication.getInstance().isRateMe());
    }

    @Test
    public void toolboxBrowserEntryOffersAnAdToFreeUsersAndOpensForSubscribers() {
        View toolbox = show(ToolboxFragment.newInstance());
        toolbox.findViewById(R.id.layout_browser).performClick();
        // A free user gets a reward offer dialog instead of the browser screen.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        Button get = offer.findViewById(R.id.btnGet);
        assertEquals(host.getString(R.string.get_rewards), get.getText().toString());
        assertEquals(host.getString(R.string.cancel), ((TextView) offer.findViewById(R.id.tvCancel)).getText().toString());
        // no ad service fills: the dialog says so
        get.performClick();
        // Idling runs whatever the click posted before the toast and the started activities are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.launcher_no_ad_tips), ShadowToast.getTextOfLatestToast());
        // No ad was shown, so the browser screen was not opened.
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        // Marks the user as a subscriber and idles so any reaction to the change runs. After that,
        // the same entry opens the browser directly.
        PaymentManager.getInstance().setSubsVip(true);
        shadowOf(Looper.getMainLooper()).idle();
        toolbox.findViewById(R.id.layout_browser).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(BrowserMirrorActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The toolbox's reward dialog: while no ad is loaded, every press of Get says so; the button is not left dead. */
    @Test
    public void rewardDialogGetAnswersEveryPressWhileNoAdIsLoaded() {
        View toolbox = show(ToolboxFragment.newInstance());
        toolbox.findViewById(R.id.layout_browser).performClick();
        Button get = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnGet);
        get.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the recorded toasts means the assertion below passes only if the second press
        // shows a toast of its own.
        ShadowToast.reset();
        get.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.launcher_no_ad_tips), ShadowToast.getTextOfLatestToast());
    }

    /** The screen tab with no Wi-Fi or hotspot: the camera granted from "scan anyway" opens the scanner. */
    @Test
    public void cameraGrantOpensTheScanner() {
        TargetDeviceFragment screen = TargetDeviceFragment.newInstance();
        show(screen);
        // The permission is granted on the shadow before the callback is delivered, so any camera
        // permission check inside the handler sees it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The callback is invoked directly, as the system would after the permission prompt, with
        // request code 99 and a granted camera result.
        screen.onRequestPermissionsResult(99, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ScanActivityForSmallQRCode.class.getName(), started.getComponent().getClassName());
    }
}
