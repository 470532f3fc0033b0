/*
 * Starts secondary screens directly by intent and checks what each loads or starts: the in-app
 * browser and its favourite button, help and legal web pages, the consent splash, settings, and
 * the how-to and message screens. It also shows the Wi-Fi error dialog through DialogManager. It
 * follows a crash from the default uncaught-exception handler into an encoded file in the log
 * folder, which the next MainActivity start removes. start runs an activity's lifecycle and drains
 * the main looper; loaded reads a WebView's last requested URL from its shadow.
 */
package com.obtazo.swiftlink.mirror.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.crashlog.LogFiles;
import app.util.AgreementPrefs;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.AboutActivity;
import com.obtazo.swiftlink.mirror.activity.HelpActivity;
import com.obtazo.swiftlink.mirror.activity.HowToUseUsbActivity;
import com.obtazo.swiftlink.mirror.activity.HowToUseWifiActivity;
import com.obtazo.swiftlink.mirror.activity.MainActivity;
import com.obtazo.swiftlink.mirror.activity.Html5Activity;
import com.obtazo.swiftlink.mirror.activity.PrivacyActivity;
import com.obtazo.swiftlink.mirror.activity.RenewTermsActivity;
import com.obtazo.swiftlink.mirror.activity.ServiceAgreementActivity;
import com.obtazo.swiftlink.mirror.activity.SettingActivity;
import com.obtazo.swiftlink.mirror.activity.SplashActivity;
import com.obtazo.swiftlink.mirror.activity.TermsActivity;
import com.obtazo.swiftlink.mirror.core.MirrorService;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.uicommon.activity.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Browser, help and legal pages, the screens started only by intent, dialogs and crash capture. */
@RunWith(RobolectricTestRunner.class)
public class GeneralScreensTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setup runs create, start and resume. Idling the main looper afterwards makes posted work,
     * such as a page load or an activity start, visible to the caller.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns null if the WebView was never asked to load anything, so a non-null result means the
     * screen requested some page.
     */
    private static String loaded(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void browserHelpAndLegalPagesLoad() {
        MirrorApplication.getInstance().initApp();
        // a fresh install: no site list stored, and the default one is hidden data the tree doesn't hold
        Intent open = new Intent(app(), Html5Activity.class)
                .putExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL", "https://video.example/watch");
        // The extra carries the browser screen's start URL. The page it was asked to load is read
        // back from the WebView.
        Html5Activity browser = start(Html5Activity.class, open);
        assertEquals("https://video.example/watch", loaded(browser, R.id.webview_html5));
        // Tapping favourite stores the current URL. With no site list stored beforehand, it
        // becomes the first favourite.
        browser.findViewById(R.id.favorite_btn).performClick();
        assertEquals("https://video.example/watch", MirrorApplication.getInstance().getWebsiteConfig().getFavoriteWebsites().get(0).getUrl());
        // Without the URL extra, the browser finishes at once.
        Html5Activity noUrl = start(Html5Activity.class, new Intent(app(), Html5Activity.class));
        assertTrue(noUrl.isFinishing());

        // The help page is a local index.html, and only its file name is checked.
        assertTrue(loaded(start(HelpActivity.class, new Intent(app(), HelpActivity.class)), R.id.help_page).endsWith("index.html"));
        // Each legal page only has to request some URL; its exact address is not checked.
        assertNotNull(loaded(start(PrivacyActivity.class, new Intent(app(), PrivacyActivity.class)), R.id.webView));
        assertNotNull(loaded(start(TermsActivity.class, new Intent(app(), TermsActivity.class)), R.id.webview));
        assertNotNull(loaded(start(ServiceAgreementActivity.class, new Intent(app(), ServiceAgreementActivity.class)), R.id.license_web_view));
        assertNotNull(loaded(start(RenewTermsActivity.class, new Intent(app(), RenewTermsActivity.class)), R.id.webView));
    }

    @Test
    public void screensStartedByIntent() {
        // Consent is cleared first so the splash shows its agree button.
        AgreementPrefs.getInstance(app()).setAgree(false);
        SplashActivity splash = start(SplashActivity.class, new Intent(app(), SplashActivity.class));
        // Agreeing stores consent in AgreementPrefs and closes the splash.
        splash.findViewById(R.id.agree_button).performClick();
        assertTrue(AgreementPrefs.getInstance(app()).isAgree());
        assertTrue(splash.isFinishing());

        SettingActivity settings = start(SettingActivity.class, new Intent(app(), SettingActivity.class));
        // The About toggle starts AboutActivity, which is recorded on the settings screen's
        // shadow.
        settings.findViewById(R.id.toggleAbout).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The how-to and message screens are only checked to inflate their layouts, by finding one
        // view in each.
        assertNotNull(start(HowToUseUsbActivity.class, new Intent(app(), HowToUseUsbActivity.class)).findViewById(R.id.txt_bottom_help));
        assertNotNull(start(HowToUseWifiActivity.class, new Intent(app(), HowToUseWifiActivity.class)).findViewById(R.id.txtGoto));
        // The message screen is started with a title extra and a message extra, and only its title
        // view is checked.
        Intent message = new Intent(app(), MessageActivity.class).putExtra("KEY_NOTIFICATION_TITLE", "T").putExtra("KEY_NOTIFICATION_MESSAGE", "C");
        assertNotNull(start(MessageActivity.class, message).findViewById(R.id.textTitle));
    }

    @Test
    public void wifiErrorDialogShowsWithItsTag() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The dialog is shown through the host's fragment manager. Idling lets that transaction
        // commit so the dialog can be found by its tag.
        DialogManager.createWifiErrorDialog("Wi-Fi", "connect first", host.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("DIALOG_WIFI_ERROR"));
    }

    @Test
    public void crashIsWrittenEncodedAndSentAtNextStart() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped for a no-op before initApp and restored in finally. This
        // way the handler the app installs is the one invoked below, and no handler the test sets
        // outlives it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        try {
            AgreementPrefs.getInstance(app()).setAgree(true);
            // initApp replaces the default uncaught-exception handler with the app's crash
            // capture, which is called directly below.
            MirrorApplication.getInstance().initApp();
            // the logger set-up of the process's first start made the log folder (the logger stays set up across tests)
            new File(LogFiles.getLogDirPath(app())).mkdirs();
            // Calling the handler directly on the current thread simulates a crash without
            // throwing. The message is a marker to search for in the stored file.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom-42"));
            // Only files ending in _crash.txt count, and exactly one must exist after the single
            // crash.
            File[] crashes = new File(LogFiles.getLogDirPath(app())).listFiles((dir, name) -> name.endsWith("_crash.txt"));
            assertEquals(1, crashes.length);
            String stored = new String(java.nio.file.Files.readAllBytes(crashes[0].toPath()));
            // The stored text must not contain the marker in plain form, yet LogFiles.decodeText
            // must recover it, so the file holds an encoded form.
            assertTrue(stored.length() > 0 && !stored.contains("boom-42"));
            assertTrue(LogFiles.decodeText(stored).contains("boom-42"));

            // the next start's home screen sends it and removes the file
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MirrorService.class),
                    Robolectric.buildService(MirrorService.class).create().get().onBind(new Intent()));
            // MainActivity binds the mirror service, so that service's binder is registered first.
            // Starting the home screen with consent given then removes the crash file.
            start(MainActivity.class, new Intent(app(), MainActivity.class));
            assertEquals(false, crashes[0].exists());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
