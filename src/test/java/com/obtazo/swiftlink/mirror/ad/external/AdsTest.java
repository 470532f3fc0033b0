/*
 * Checks ad requests through ExternalADManager under Robolectric, with the payment state as the
 * switch. Both listeners write into one shared list, so each test compares the whole ordered
 * sequence of callbacks. The first test asks for a native and a rewarded ad that both report
 * errors, then marks the subscription bought and checks that nothing more is requested. The second
 * goes through the interstitial entry point. tearDown clears the subscription flag on the
 * PaymentManager singleton, so the next test starts with ads allowed.
 */
package com.obtazo.swiftlink.mirror.ad.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import ad.AdController;
import ad.AdEventListener;
import ad.AdStateListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Ads through ExternalADManager and its provider; the ad service never fills. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Ordered record of the callbacks both listeners report; the assertions compare it whole, so
     * order and count both matter.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Only error and loaded are recorded; clicks, opens and closes add nothing to the list.
     */
    private final AdEventListener nativeListener = new AdEventListener() {
        public void onErrorCode(int code) { heard.add("native error"); }
        public void onLoaded(ADView adView) { heard.add("native loaded"); }
        public void onADClicked() { }
        public void onADClosed() { }
        public void onADOpened() { }
    };

    /**
     * Records load, error and show; the first test expects only the error and no "rewarded shown",
     * even after show() is called.
     */
    private final AdStateListener rewardedListener = new AdStateListener() {
        public void onADLoad() { heard.add("rewarded loaded"); }
        public void onAdTimeout() { }
        public void onAdError(int code, String msg) { heard.add("rewarded error"); }
        public void onADClick() { }
        public void onADClose() { }
        public void onADShow() { heard.add("rewarded shown"); }
        public void onVideoCached() { }
    };

    @After
    public void tearDown() {
        // The payment manager is a singleton that outlives the test, so the bought state is undone
        // here and the looper is idled to run whatever that change posted.
        PaymentManager.getInstance().setSubsVip(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Native and rewarded ads are asked for and never fill; once ads are bought none are asked for. */
    @Test
    public void adsNeverFillAndABoughtAdRemovalStopsThem() {
        MirrorApplication app = MirrorApplication.getInstance();
        PaymentManager.getInstance().init(app);
        ExternalADManager ads = ExternalADManager.getInstance();
        ads.init(app);
        // Idling the main looper lets work posted by the two init calls run before any ad is
        // requested.
        shadowOf(Looper.getMainLooper()).idle();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout box = new FrameLayout(screen);

        assertTrue(ads.canShowAd());
        ads.showNative(screen, ExternalADManager.PositionNative.Common, nativeListener, box);
        AdController rewarded = ads.loadRewarded(screen, ExternalADManager.PositionRewarded.Common, rewardedListener);
        rewarded.show();
        // The box stays empty because the native ad only reported an error; the list holds one
        // error per ad, in request order.
        assertEquals(0, box.getChildCount());
        assertEquals(List.of("native error", "rewarded error"), heard);

        // Once the subscription is set, canShowAd turns false, loadRewarded gives back null
        // instead of a controller, and showNative calls no listener, so the list stays at two
        // entries.
        PaymentManager.getInstance().setSubsVip(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.canShowAd());
        assertNull(ads.loadRewarded(screen, ExternalADManager.PositionRewarded.Common, rewardedListener));
        ads.showNative(screen, ExternalADManager.PositionNative.Common, nativeListener, box);
        assertEquals(2, heard.size());
    }

    /** The old entry points still reach the provider: an interstitial that never loads shows nothing. */
    @Test
    public void interstitialFromTheOldEntryPointNeverLoads() {
        ExternalADManager.getInstance().init(MirrorApplication.getInstance());
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialADShower shower = ExternalADManager.getInstance().loadInterstitialADAlways(screen,
                ExternalADManager.PositionInterstitial.Common, null);
        assertFalse(shower.isLoaded());
        // Showing an interstitial that never loaded must not throw, and destroying it leaves it
        // still reported as not loaded.
        shower.show(screen, 5, null);
        ExternalADManager.getInstance().destroyInterstitialAD(shower);
        assertFalse(shower.isLoaded());
    }
}
