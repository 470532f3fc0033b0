/*
 * Singleton holding whether reward ads are shown, driven by one boolean remote-config key. setup
 * must run before updateState: it creates the config source and initializes it with defaults. The
 * source then calls updateState when a fetch succeeds. Value changes are pushed to
 * MirrorApplication.
 */
package com.obtazo.swiftlink.mirror.abconfig;

import android.util.Log;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.util.HashMap;
import java.util.Map;

public class AbTestRemoteConfig {
    private static String TAG = "AbTestRemoteConfig";
    private final String s_key_Ads_Reward_India = "ab_test_show_rewards";
    /**
     * Starts false, so a false value from config does not reach MirrorApplication until a true has
     * been set first.
     */
    private boolean mShowRewardAdv = false;

    /**
     * Static and assigned before init is called, so the fetch callback started inside init finds
     * it already set.
     */
    private static AdvRemoteConfig mRemoteConfig;
    private static AbTestRemoteConfig s_instance = new AbTestRemoteConfig();
    public static AbTestRemoteConfig getInstance() {
        return s_instance;
    }

    public void updateState() {
        boolean showRewardAdv = mRemoteConfig.getBoolean(s_key_Ads_Reward_India);
        setShowReward(showRewardAdv);

        if (mRemoteConfig.isConfigRemote(s_key_Ads_Reward_India)) {
            Log.d(TAG, "fetch from remote");
            setShowReward(mRemoteConfig.getBoolean(s_key_Ads_Reward_India));
        } else {
            Log.d(TAG, "fetch default value");
        }
    }

    public void setup() {
        mRemoteConfig = AdvRemoteConfigFactory.getRemoteConfig();
        mRemoteConfig.init(createDefaults());
    }

    private Map<String, Object> createDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(s_key_Ads_Reward_India, 0);
        return defaults;
    }

    /**
     * Forwards to MirrorApplication only when the value actually changes.
     */
    public void setShowReward(boolean show) {
        if (mShowRewardAdv == show) {
            return;
        }

        mShowRewardAdv = show;
        MirrorApplication.getInstance().setShowRewardAdv(show);
    }

    public boolean isShowRewardAdv() {
        return mShowRewardAdv;
    }
}
