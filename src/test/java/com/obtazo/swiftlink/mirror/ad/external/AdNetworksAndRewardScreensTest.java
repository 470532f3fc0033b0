package com.obtazo.swiftlink.mirror.ad.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obtazo.reward.RewardPlatformManager;
import com.obtazo.reward.activty.TestRewardActivity;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.abconfig.AbTestRemoteConfig;
import com.obtazo.swiftlink.mirror.activity.RewardActivity;
import com.obtazo.swiftlink.mirror.activity.RewardForGoogleActivity;
import com.obtazo.swiftlink.mirror.ad.external.chuanshanjia.ChuanshanjiaADHandler;
import com.obtazo.swiftlink.mirror.ad.external.google.GoogleADHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The AdMob and Pangle handlers, the reward screens and the ads A/B config; no ad service fills. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworksAndRewardScreensTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private MirrorApplication app;

    private final RewardedADListener rewardedListener = new RewardedADListener() {
        public void onReward() { heard.add("reward"); }
        public void onADClose() { }
        public void onVideoComplete() { }
        public void onADLoad() { heard.add("loaded"); }
        public void onVideoCached() { }
        public void onADShow() { heard.add("shown"); }
        public void onADExpose() { }
        public void onADClick() { }
        public void onError(int code, String msg) { heard.add("error " + code); }
    };

    @Before
    public void setUp() {
        app = MirrorApplication.getInstance();
        // as the launcher does once the agreement is given
        app.initApp();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AdMob: a rewarded ad that never fills can't be shown and grants nothing; a banner that never fills adds no view. */
    @Test
    public void adMobAdsNeverFillAndGrantNoReward() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleADHandler handler = new GoogleADHandler();
        handler.init(app);

        RewardedADShower rewarded = handler.loadRewardedAD(screen, ExternalADManager.PositionRewarded.Common, rewardedListener);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rewarded.isLoaded());
        rewarded.showGoogleAds(screen, rewardedListener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error 3", "error 4"), heard);

        FrameLayout box = new FrameLayout(screen);
        handler.loadBannerAD(screen, ExternalADManager.PositionBanner.Common, new EmbeddedADListener() {
            public void onADLoaded(ADView view) { heard.add("banner"); }
            public void onADLoadFailed(int errorCode) { heard.add("banner error " + errorCode); }
            public void onADOpened() { }
            public void onADClicked() { }
            public void onADClosed() { }
        }, box);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("banner error 3", heard.get(2));
        assertEquals(0, box.getChildCount());
    }

    /** Pangle: a rewarded video and an interstitial that never fill; the rewarded one stays unloaded. */
    @Test
    public void pangleAdsNeverFill() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ChuanshanjiaADHandler handler = new ChuanshanjiaADHandler();
        handler.init(app);

        RewardedADShower rewarded = handler.loadRewardedAD(screen, ExternalADManager.PositionRewarded.Common, rewardedListener);
        InterstitialADShower interstitial = handler.loadInterstitialAD(screen, ExternalADManager.PositionInterstitial.Common, new InterstitialADListener() {
            public void onADLoaded() { heard.add("interstitial"); }
            public void onADLoadFailed(int errorCode) { heard.add("interstitial error"); }
            public void onADOpened() { }
            public void onADClicked() { }
            public void onADClosed() { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rewarded.isLoaded());
        assertFalse(interstitial.isLoaded());
        assertEquals(List.of("error 20001", "interstitial error"), heard);
    }

    /** The reward screen shows its offer; with no ad loaded, Go says none is available and nothing is granted. */
    @Test
    public void rewardScreenWithoutAnAdGrantsNothing() {
        RewardActivity screen = Robolectric.buildActivity(RewardActivity.class).setup().get();
        TextView info = screen.findViewById(R.id.rewarded_txt_info);
        assertEquals(screen.getString(R.string.rewarded_brief_info).replace("[timespan]", "1"), info.getText().toString());

        screen.findViewById(R.id.rewarded_button_go).performClick();
        assertEquals(screen.getString(R.string.error_500) + "\n\n" + screen.getString(R.string.rewarded_add_brief),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getRewardAdTime());
    }

    /** The Google reward screen asks for its ad once: a second Go does nothing. */
    @Test
    public void googleRewardScreenAsksOnce() {
        RewardForGoogleActivity screen = Robolectric.buildActivity(RewardForGoogleActivity.class).setup().get();
        screen.findViewById(R.id.rewarded_button_go).performClick();
        screen.findViewById(R.id.rewarded_button_go).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, app.getRewardAdTime());
    }

    /** The ads A/B config is read with the app's defaults: the reward-ad test is off, so no daily reward is scheduled. */
    @Test
    public void abConfigFallsBackToItsDefaults() {
        assertEquals(FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT,
                FirebaseRemoteConfig.getInstance().getValue("ab_test_show_rewards").getSource());
        assertFalse(AbTestRemoteConfig.getInstance().isShowRewardAdv());
        MirrorScheduleManager.setEveryDayReward();
        assertEquals(0, app.getRewardAdTime());
    }

    /** The Tapjoy test screen connects the reward platform and shows the connection. */
    @Test
    public void tapjoyTestScreenShowsTheConnection() {
        TestRewardActivity screen = Robolectric.buildActivity(TestRewardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = screen.findViewById(com.obtazo.reward.R.id.txtConnectStatus);
        assertEquals("Have been connected", status.getText().toString());
    }

    /** Award with an empty field on the Tapjoy test screen awards nothing and does not crash. */
    @Test
    public void tapjoyTestScreenAwardWithEmptyFieldDoesNothing() {
        TestRewardActivity screen = Robolectric.buildActivity(TestRewardActivity.class).setup().get();
        screen.findViewById(com.obtazo.reward.R.id.btnAward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) screen.findViewById(com.obtazo.reward.R.id.txtCurrencyHint)).getText().toString());
    }

    /** A destroyed Tapjoy test screen no longer hears the platform's currency answers. */
    @Test
    public void destroyedTapjoyTestScreenHearsNoMoreAnswers() {
        ActivityController<TestRewardActivity> controller = Robolectric.buildActivity(TestRewardActivity.class).setup();
        TextView hint = controller.get().findViewById(com.obtazo.reward.R.id.txtCurrencyHint);
        controller.destroy();
        RewardPlatformManager.getInstance().getRewardPlatform().getCurrency();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", hint.getText().toString());
    }
}
